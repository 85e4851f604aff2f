/*
 * Server call record whose derived properties test kind and status against the CallKind and
 * CallStatus constants and compute talk time from its millisecond timestamps.
 */
package cn.prilavik.chat.data.model

/**
 * 服务端通话记录。
 */
data class Call(
    val id: Long = 0,
    val conversationId: Long = 0,
    val callerId: Long = 0,
    val calleeId: Long = 0,
    val kind: String = CallKind.VOICE,
    val status: String = CallStatus.RINGING,
    val createdAt: Long = 0,
    val answeredAt: Long = 0,
    val endedAt: Long = 0,
    /** SFU 接入信息(可能为 null) */
    val sfu: SfuInfo? = null
) {
    val isVideo: Boolean get() = this.kind == CallKind.VIDEO
    val isTerminal: Boolean get() = status == CallStatus.REJECTED
            || status == CallStatus.ENDED
            || status == CallStatus.MISSED
    /** 通话秒数(未接听为 0;endedAt 缺失按当前时间估) */
    val durationSeconds: Int get() {
        // Example: answeredAt 10000 and endedAt 75500 give 65500 / 1000 = 65 seconds, with integer
        // division truncating; negative gaps clamp to 0.
        if (answeredAt <= 0) return 0
        val end = if (endedAt > 0) endedAt else System.currentTimeMillis()
        return ((end - answeredAt) / 1000).coerceAtLeast(0).toInt()
    }
}
