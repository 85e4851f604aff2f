package cn.prilavik.chat.data.api

/** 消息引用：被回复消息的摘要快照。 */
data class ReplyToDto(
    val messageId: Long = 0,
    val senderId: Long = 0,
    val senderName: String? = null,
    val type: String? = null,
    val preview: String? = null,
)
