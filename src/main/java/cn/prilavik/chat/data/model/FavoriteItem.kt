/*
 * Wraps a saved message with its conversation title and type, defaulting to direct.
 */
package cn.prilavik.chat.data.model

data class FavoriteItem(
    val id: Long = 0,
    val message: Message,
    val conversationTitle: String = "",
    val conversationType: String = ConversationType.DIRECT,
    val createdAt: Long = 0L
)
