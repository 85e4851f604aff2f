/*
 * This hand-written Flow turns each emitted conversation list into this model's own conversation,
 * or null, by wrapping the downstream collector.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.model.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelSpecialMap(private val upstream: Flow<List<Conversation>>, private val model: ChatViewModel) : Flow<Conversation?> {
    override suspend fun collect(collector: FlowCollector<Conversation?>) {
        // Each collect starts a fresh upstream collection.
        upstream.collect(ChatViewModelSpecialMapCollector(collector, model))
    }
}
