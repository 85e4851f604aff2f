package cn.prilavik.chat.data.model

/** 入群申请 */
data class GroupJoinRequest(
    val id: Long = 0,
    val groupId: Long = 0,
    val user: User = User(),
    val message: String = "",
    val status: String = "pending",
    val createdAt: Long = 0,
)
