/*
 * Collects message rows and emits each list into the supplied collector, after converting each row
 * and applying the repository's withServerRecallFlag.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.db.MessageEntity
import cn.prilavik.chat.data.db.toModel
import cn.prilavik.chat.data.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun Flow<List<MessageEntity>>.mapAsMessages(repository: ChatRepository, collector: FlowCollector<List<Message>>) {
    // Suspends until upstream completes; every emit waits for the collector before the next list
    // is read.
    collect { entities ->
        collector.emit(entities.map { entity ->
            repository.withServerRecallFlag(entity.toModel())
        })
    }
}
