/*
 * Pairs an optional moment list with a hasMore flag that defaults to false.
 */
package cn.prilavik.chat.data.api

data class MomentsData(
    val moments: List<MomentDto>? = null,
    val hasMore: Boolean = false
)
