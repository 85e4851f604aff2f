/*
 * One page of message search hits; hasMore marks that further results remain.
 */
package cn.prilavik.chat.data.api

data class MessageSearchData(
    val results: List<MessageSearchHitDto>? = null,
    val hasMore: Boolean = false
)
