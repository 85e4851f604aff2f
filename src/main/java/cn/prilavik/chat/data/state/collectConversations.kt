/*
 * Forwards one user's conversation flow into a caller-supplied collector.
 */
package cn.prilavik.chat.data.state

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * 把指定用户的会话列表流全部转发给 [collector]
 */
suspend fun <T> AppState.collectConversations(collector: FlowCollector<T>, userId: Long) {
    // Unchecked: T is erased, so a mismatch surfaces only where values are used.
    @Suppress("UNCHECKED_CAST")
    val flow = container.chat.conversationsFlow(userId) as Flow<T>
    collector.emitAll(flow)
}
