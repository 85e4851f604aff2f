package cn.prilavik.chat.data.state

/** 待确认消息的会话 ID 与消息 ID. */
data class PendingMessage(val conversationId: Long, val messageId: Long)
