package cn.prilavik.chat.data.db

/**
 * Equality covers every field, so copies differing only in status compare unequal. Fields from
 * recalled onward have defaults, so callers may omit them.
 */
data class MessageEntity(
    val localKey: String,
    val serverId: Long,
    val conversationId: Long,
    val senderId: Long,
    val senderName: String,
    val senderAvatar: String,
    val type: String,
    val content: String,
    val mediaUrl: String,
    val duration: Int,
    val clientId: String,
    val createdAt: Long,
    val status: String,
    val localPath: String,
    val recalled: Boolean = false,
    // 发送者快照
    val senderVipLevel: Int = 0,
    val senderPretty: Boolean = false,
    val senderOrangeId: String = "",
    val senderOnline: Boolean = false,
    val senderGroupNickname: String = "",
    val senderGroupRole: String = "",
    // 回复关联
    val replyToMessageId: Long = 0,
    val replyToSenderName: String = "",
    val replyToPreview: String = ""
)
