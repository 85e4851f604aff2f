package cn.prilavik.chat.data.call

import cn.prilavik.chat.data.api.ApiEnvelope
import cn.prilavik.chat.data.api.CallWrapper

/**
 * 主叫振铃超时后结束指定通话。
 */
internal suspend fun CallCenter.endOutgoingCall(callId: Long): ApiEnvelope<CallWrapper> =
    container.api.service.endCall(callId)
