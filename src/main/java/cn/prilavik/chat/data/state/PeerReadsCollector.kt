/*
 * Publishes each emitted list of read-state rows into shared app state as a map, ignoring
 * emissions once its session token is no longer current.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.db.ReadStateEntity
import kotlinx.coroutines.flow.FlowCollector

/** Writes peer-read pointers into [AppState._peerReads] with a session guard. */
internal class PeerReadsCollector(
    private val state: AppState,
    private val sessionToken: String,
) : FlowCollector<List<ReadStateEntity>> {
    override suspend fun emit(value: List<ReadStateEntity>) {
        if (!state.isCurrent(sessionToken)) return
        // Replaces the whole map; if two rows share a conversation id, the later row's pointer
        // wins.
        state._peerReads.value =
            value.associate { it.conversationId to it.peerLastId }
    }
}
