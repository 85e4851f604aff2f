/*
 * Rejects the call held in a UI state, sending its call id to the service and returning the
 * envelope as is.
 */
package cn.prilavik.chat.data.call

import cn.prilavik.chat.data.api.ApiEnvelope
import cn.prilavik.chat.data.api.CallWrapper
import cn.prilavik.chat.data.model.CallUiState

internal class RejectCallRequest(
    private val center: CallCenter,
    private val state: CallUiState,
) {
    suspend operator fun invoke(): ApiEnvelope<CallWrapper> {
        return center.container.api.service.rejectCall(state.call.id)
    }
}
