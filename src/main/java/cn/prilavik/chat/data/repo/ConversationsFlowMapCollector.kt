/*
 * Collects conversation rows and pushes each list, converted to models in order, into the supplied
 * collector.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.db.ConversationEntity
import cn.prilavik.chat.data.db.toModel
import cn.prilavik.chat.data.model.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun Flow<List<ConversationEntity>>.mapAsConversations(collector: FlowCollector<List<Conversation>>) {
    // The call suspends until upstream completes, and each emit suspends, so a slow collector
    // holds back upstream.
    collect { entities ->
        collector.emit(entities.map { it.toModel() })
    }
}
