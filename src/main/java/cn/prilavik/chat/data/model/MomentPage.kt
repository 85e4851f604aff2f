/*
 * Holds one page of moments plus whether more pages remain.
 */
package cn.prilavik.chat.data.model

data class MomentPage(
    val moments: List<Moment>,
    val hasMore: Boolean,
)
