/*
 * Bundles an id and createdAt that default to zero with an optional message, conversation title
 * and conversation type.
 */
package cn.prilavik.chat.data.api

data class FavoriteDto(
    val id: Long = 0L,
    val message: MessageDto? = null,
    val conversationTitle: String? = null,
    val conversationType: String? = null,
    val createdAt: Long = 0L
)
