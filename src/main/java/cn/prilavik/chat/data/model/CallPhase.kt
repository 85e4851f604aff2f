package cn.prilavik.chat.data.model

/**
 * 呼叫状态机:呼出振铃 / 呼入振铃 / 活跃 / 终局
 */
enum class CallPhase {
    /**
     * Unlike CallStatus, the ringing state is split by who placed the call.
     */
    OUTGOING_RINGING,   // 我呼出,等对方接
    INCOMING_RINGING,   // 来电,等我接
    ACTIVE,             // 通话中
    ENDED               // 终局(拒绝/结束/未应答)
}
