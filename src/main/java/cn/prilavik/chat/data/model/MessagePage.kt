package cn.prilavik.chat.data.model

/** 一页消息 + 是否还有更多。 */
data class MessagePage(val messages: List<Message>, val hasMore: Boolean)
