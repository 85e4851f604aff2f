/*
 * Sends a conversation patch that sets only the muted argument, returning the service's envelope
 * directly rather than through api.call.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiEnvelope
import cn.prilavik.chat.data.api.EmptyBody
import cn.prilavik.chat.data.api.PatchConversationReq

internal suspend fun ChatRepository.patchMuted(conversationId: Long, muted: Boolean): ApiEnvelope<EmptyBody> =
    api.service.patchConversation(conversationId, PatchConversationReq(muted = muted))
