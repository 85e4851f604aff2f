/*
 * Narrows call UI states to the current call, emitting it only during the ACTIVE phase.
 */
package cn.prilavik.chat.data.call

import cn.prilavik.chat.data.model.Call
import cn.prilavik.chat.data.model.CallPhase
import cn.prilavik.chat.data.model.CallUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveCall internal constructor(private val upstream: Flow<CallUiState?>) : Flow<Call?> {
    override suspend fun collect(collector: FlowCollector<Call?>) {
        // There is one emission per upstream value, and null states or any other phase emit null.
        upstream.collect { state ->
            collector.emit(state?.takeIf { it.phase == CallPhase.ACTIVE }?.call)
        }
    }
}
