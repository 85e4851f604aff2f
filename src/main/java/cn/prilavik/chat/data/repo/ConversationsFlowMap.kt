/*
 * Lazily converts each emitted list of conversation rows into Conversation models, keeping list
 * order; one output list per upstream list, empty staying empty.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.db.ConversationEntity
import cn.prilavik.chat.data.db.toModel
import cn.prilavik.chat.data.model.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<List<ConversationEntity>>.mapAsConversations(): Flow<List<Conversation>> =
    map { entities -> entities.map { it.toModel() } }
