package cn.prilavik.chat.data.model

/** 动态评论。 */
data class MomentComment(
    val id: Long = 0,
    val user: User = User(),
    val text: String = "",
    val replyToUser: User? = null,
    val createdAt: Long = 0
)
