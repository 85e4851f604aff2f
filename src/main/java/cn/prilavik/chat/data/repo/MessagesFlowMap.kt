/*
 * Lazily converts each list of message rows to models, passing every converted message through the
 * repository's withServerRecallFlag, keeping order.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.db.MessageEntity
import cn.prilavik.chat.data.db.toModel
import cn.prilavik.chat.data.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<List<MessageEntity>>.mapAsMessages(
    repository: ChatRepository,
): Flow<List<Message>> = map { entities ->
    entities.map { entity -> repository.withServerRecallFlag(entity.toModel()) }
}
