package cn.prilavik.chat.data.model

/** 一条动态通知。actor=触发人。 */
data class MomentNotification(
    val id: Long = 0,
    val type: MomentNotificationType = MomentNotificationType.LIKE,
    val momentId: Long = 0,
    val commentId: Long? = null,
    val read: Boolean = false,
    val createdAt: Long = 0,
    val actor: User = User(),
    val momentText: String = "",
    val momentImage: String = "",
    val commentText: String = ""
)
