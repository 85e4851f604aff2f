package cn.prilavik.chat.data.api

/** 单条评论。 */
data class CommentDto(
    val id: Long = 0,
    val user: UserDto? = null,
    val text: String? = null,
    val replyToUser: UserDto? = null,
    val createdAt: Long = 0,
)
