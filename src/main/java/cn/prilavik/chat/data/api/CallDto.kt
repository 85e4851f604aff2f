package cn.prilavik.chat.data.api

/** 服务端 CallDto：{id, conversationId, callerId, calleeId, kind, status, createdAt, answeredAt, endedAt, sfu} */
data class CallDto(
    val id: Long = 0,
    val conversationId: Long = 0,
    val callerId: Long = 0,
    val calleeId: Long = 0,
    val kind: String? = null,
    val status: String? = null,
    val createdAt: Long = 0,
    val answeredAt: Long = 0,
    val endedAt: Long = 0,
    val sfu: SfuDto? = null,
)
