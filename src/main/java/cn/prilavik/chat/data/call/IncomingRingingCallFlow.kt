/*
 * Filters call UI states down to the ringing incoming call, using the same shape as the
 * ACTIVE-call flow.
 */
package cn.prilavik.chat.data.call

import cn.prilavik.chat.data.model.Call
import cn.prilavik.chat.data.model.CallPhase
import cn.prilavik.chat.data.model.CallUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 仅在来电响铃阶段发出当前通话，否则发出 null。 */
class IncomingRingingCall internal constructor(private val upstream: Flow<CallUiState?>) : Flow<Call?> {
    override suspend fun collect(collector: FlowCollector<Call?>) {
        // No deduplication happens here, so repeated upstream states produce repeated emissions,
        // nulls included.
        upstream.collect { state ->
            collector.emit(state?.takeIf { it.phase == CallPhase.INCOMING_RINGING }?.call)
        }
    }
}
