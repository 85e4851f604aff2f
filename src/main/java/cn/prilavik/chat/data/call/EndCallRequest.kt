/*
 * Ends one call on the server by passing its id to the container's service, returning the envelope
 * unchanged.
 */
package cn.prilavik.chat.data.call

import cn.prilavik.chat.data.api.ApiEnvelope
import cn.prilavik.chat.data.api.CallWrapper
import cn.prilavik.chat.data.model.Call

internal class EndCallRequest(
    private val center: CallCenter,
    private val call: Call,
) {
    suspend operator fun invoke(): ApiEnvelope<CallWrapper> {
        return center.container.api.service.endCall(call.id)
    }
}
