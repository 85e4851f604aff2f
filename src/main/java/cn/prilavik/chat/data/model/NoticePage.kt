/*
 * Holds one page of notices plus whether more pages remain.
 */
package cn.prilavik.chat.data.model

data class NoticePage(
    val notices: List<Notice>,
    val hasMore: Boolean,
)
