/*
 * Starts a call to one peer by sending a StartCallReq built from this request's fields.
 */
package cn.prilavik.chat.data.call

import cn.prilavik.chat.data.api.ApiEnvelope
import cn.prilavik.chat.data.api.CallWrapper
import cn.prilavik.chat.data.api.StartCallReq

internal class StartCallRequest(
    private val center: CallCenter,
    private val peerId: Long,
    private val normalizedKind: String,
) {
    suspend operator fun invoke(): ApiEnvelope<CallWrapper> {
        // The kind is sent as given, and no normalization happens here.
        return center.container.api.service.startCall(
            StartCallReq(peerId, normalizedKind),
        )
    }
}
