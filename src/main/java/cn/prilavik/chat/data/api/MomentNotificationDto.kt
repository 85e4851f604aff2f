/*
 * Describes one notification about a moment: its type, actor, read flag, and moment and comment
 * snippets; commentId alone among ids defaults to null.
 */
package cn.prilavik.chat.data.api

data class MomentNotificationDto(
    val id: Long = 0L,
    val type: String? = null,
    val momentId: Long = 0L,
    val commentId: Long? = null,
    val read: Boolean = false,
    val createdAt: Long = 0L,
    val actor: UserDto? = null,
    val momentText: String? = null,
    val momentImage: String? = null,
    val commentText: String? = null
)
