package cn.prilavik.chat.data.api

/** 包装单条消息 { message: {...} } */
data class MessageWrapper(
    val message: MessageDto? = null
)
