/*
 * For every list emitted upstream, this forwards the first conversation whose id equals
 * model.conversationId, or null when the list is empty or has no match.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.model.Conversation
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelSpecialMapCollector(private val collector: FlowCollector<Conversation?>, private val model: ChatViewModel) :
    FlowCollector<List<Conversation>> {
    override suspend fun emit(value: List<Conversation>) {
        collector.emit(value.firstOrNull { it.id == model.conversationId })
    }
}
