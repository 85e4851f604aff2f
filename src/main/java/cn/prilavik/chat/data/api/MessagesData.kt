package cn.prilavik.chat.data.api

/** 消息列表 { messages, hasMore } */
data class MessagesData(
    val messages: List<MessageDto>? = null,
    val hasMore: Boolean = false
)
