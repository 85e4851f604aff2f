package cn.prilavik.chat.data.api

/**
 * 消息 DTO。
 */
data class MessageDto(
    val id: Long = 0,
    val conversationId: Long = 0,
    val senderId: Long = 0,
    val sender: SenderDto? = null,
    val type: String? = null,
    val content: String? = null,
    val mediaUrl: String? = null,
    val duration: Int = 0,
    val clientId: String? = null,
    val createdAt: Long = 0,
    val recalled: Boolean = false,
    val recalledBy: Long = 0,
    val senderVipLevel: Int = 0,
    val senderPretty: Boolean = false,
    val senderOrangeId: String? = null,
    val senderOnline: Boolean = false,
    val senderGroupNickname: String? = null,
    val senderGroupRole: String? = null,
    // 引用回复
    val replyTo: ReplyToDto? = null,
    // 当前用户是否可撤回该消息
    val canRecall: Boolean = false,
)
