/*
 * Server responses become Room rows, and the screens read everything back from those rows as
 * flows. So a fetch, a send, an incoming realtime message or a recall reaches the UI only through
 * the database. Most write paths share three helpers: rememberRecallFlag keeps the server's recall
 * flag in memory, keepLocal carries over a downloaded file path, and updateLastFor refreshes the
 * conversation preview. The current account comes from uid() on each call. fetchConversations and
 * fetchConversationDetail compare the owner before and after the request, so a result that arrives
 * after an account switch is not written. A message for a conversation that is not cached emits
 * backfillTrigger and does not count as unread.
 */
package cn.prilavik.chat.data.repo

import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.DirectReq
import cn.prilavik.chat.data.api.GiftSendReq
import cn.prilavik.chat.data.api.GroupCallReq
import cn.prilavik.chat.data.api.GroupMeetingCommentReq
import cn.prilavik.chat.data.api.GroupMeetingStartReq
import cn.prilavik.chat.data.api.MeetingKickReq
import cn.prilavik.chat.data.api.MeetingMuteReq
import cn.prilavik.chat.data.api.ReadReq
import cn.prilavik.chat.data.api.RedPacketSendReq
import cn.prilavik.chat.data.api.ReportReq
import cn.prilavik.chat.data.api.SendMessageReq
import cn.prilavik.chat.data.api.TransferSendReq
import cn.prilavik.chat.data.api.meetingCommentsOf
import cn.prilavik.chat.data.api.toMeetingModel
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.api.toModels
import cn.prilavik.chat.data.api.toResult
import cn.prilavik.chat.data.db.AppDatabase
import cn.prilavik.chat.data.db.ReadStateEntity
import cn.prilavik.chat.data.db.toEntity
import cn.prilavik.chat.data.db.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.ConversationDetail
import cn.prilavik.chat.data.model.FavoritePage
import cn.prilavik.chat.data.model.GiftCatalogItem
import cn.prilavik.chat.data.model.GiftSendResult
import cn.prilavik.chat.data.model.GiftType
import cn.prilavik.chat.data.model.GroupMeetingJoinResult
import cn.prilavik.chat.data.model.GroupMeetingStartResult
import cn.prilavik.chat.data.model.GroupMentionCandidates
import cn.prilavik.chat.data.model.MeetingComment
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.MessagePage
import cn.prilavik.chat.data.model.MessageSearchHit
import cn.prilavik.chat.data.model.RedPacketClaimResult
import cn.prilavik.chat.data.model.RedPacketDetail
import cn.prilavik.chat.data.model.RedPacketKind
import cn.prilavik.chat.data.model.RedPacketSendResult
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.data.model.Transfer
import cn.prilavik.chat.data.model.TransferAcceptResult
import cn.prilavik.chat.data.model.TransferRefundResult
import cn.prilavik.chat.data.model.TransferSendResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map

/**
 * 会话与消息仓库：REST（[ApiClient]）+ Room 缓存（[cn.prilavik.chat.data.db.ChatDao]）。
 *
 * - 会话行按 ownerId（当前账号）隔离；UI 读的是数据库投影
 * - 消息按 localKey 存：乐观消息 "c:<clientId>"，服务端回显带同一 clientId 时覆盖同一行
 * - 消息分页用 before = 本地最老的 serverMsgId
 * - 对端已读游标存 read_states，只前进不回退
 */
class ChatRepository(
    internal val api: ApiClient,
    db: AppDatabase,
    private val currentUserId: () -> Long,
) {
    private val dao = db.chatDao()

    // 收到未知会话的消息时发出，AppState 据此静默刷新会话列表。
    private val _backfillTrigger = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * The flow has one extra buffer slot and DROP_OLDEST, so tryEmit never suspends or fails. A
     * slow collector sees a burst of signals as at most one pending signal. With no collector, the
     * signal is lost.
     */
    val backfillTrigger: Flow<Unit> = _backfillTrigger.asSharedFlow()

    // The database has no canRecall column, so the server's flag is kept here by message id.
    private val recallFlags = ConcurrentHashMap<Long, Boolean>()

    /**
     * This is read on every call and never captured, so each method works with whichever account
     * is current at that moment.
     */
    private fun uid(): Long = currentUserId()

    /* ---------------- 会话 ---------------- */

    fun observeConversations(ownerId: Long): Flow<List<Conversation>> =
        dao.conversations(ownerId).mapAsConversations()

    /**
     * This is the same flow as observeConversations under another name.
     */
    fun conversationsFlow(userId: Long): Flow<List<Conversation>> = observeConversations(userId)

    /**
     * The owner is fixed by uid() when this method is called. The flow filters the whole account
     * list, so it re-emits whenever any conversation of that account changes.
     */
    fun observeConversation(id: Long): Flow<Conversation?> =
        observeConversations(uid()).map { list -> list.find { it.id == id } }

    fun flowConversation(id: Long): Flow<Conversation?> = observeConversation(id)

    /**
     * 拉取会话列表写入本账号缓存；服务端已不存在的会话连同其消息一起移除。
     * If the account changes while the request is in flight, the result is returned but not stored.
     */
    suspend fun fetchConversations(): List<Conversation> {
        // The owner is captured before the request so that the check below can detect an account
        // switch that happened during it.
        val owner = uid()
        val list = api.call { api.service.conversations() }.conversations.orEmpty().map { it.toModel() }
        // Nothing is stored when there is no positive user id or when uid() changed during the
        // request. In both cases the server list is still returned.
        if (owner <= 0L || owner != uid()) return list
        val fresh = list.map { it.id }.toSet()
        // For example, with cached ids {1, 2, 3} and a server list of {2, 3, 4}, conversation 1 is
        // deleted along with its messages and read state. Then 2, 3 and 4 are upserted.
        dao.conversationIds(owner).filter { it !in fresh }.forEach { deleteConversationLocal(it) }
        dao.upsertConversations(list.map { it.toEntity(owner) })
        return list
    }

    /**
     * 对本地已加载过消息、且服务端最后一条比本地最新一条更新的会话补拉最新消息，
     * 逐页向前直到接上本地已有的消息（最多 10 页）。
     */
    suspend fun backfillThreads(userId: Long) {
        // The method stops unless userId is positive and still the current account.
        if (userId <= 0L || userId != uid()) return
        for (c in dao.allConversations(userId)) {
            // A conversation never opened has no local messages; opening it loads them.
            val localMax = dao.maxServerId(c.id) ?: continue
            // This is the creation time of the cached row holding the highest server id. It is 0
            // when no such row is found.
            val newest = dao.messagesOnce(c.id).lastOrNull { it.serverId == localMax }?.createdAt ?: 0L
            // c.lastAt comes from the cached conversation row, so when the server's last message
            // is no newer than the local one there is nothing to fetch.
            if (c.lastAt <= newest) continue
            // A failure in one conversation is swallowed, and the loop goes on with the next
            // conversation.
            runCatching {
                var before: Long? = null
                var pages = 0
                // Example: localMax is 500 and the first page holds ids 520 to 560 with hasMore
                // set. Then before becomes 520 and an older page is fetched. The loop ends once
                // the oldest id is at or below 500, hasMore is false, or 10 pages have been
                // fetched.
                do {
                    val page = fetchMessages(c.id, before)
                    // Only ids above 0 (assigned by the server) move the cursor. A page with none
                    // of them ends the loop through break.
                    val oldest = page.messages.filter { it.id > 0L }.minOfOrNull { it.id } ?: break
                    before = oldest
                    pages++
                } while (page.hasMore && oldest > localMax && pages < 10)
            }
        }
    }

    /**
     * The lookup is scoped to the current account, so a row owned by another account counts as
     * absent.
     */
    suspend fun hasConversation(id: Long): Boolean = dao.conversationFor(id, uid()) != null

    suspend fun conversation(id: Long): Conversation? = dao.conversationFor(id, uid())?.toModel()

    suspend fun upsertConversation(c: Conversation) {
        dao.upsertConversation(c.toEntity(uid()))
    }

    /** 会话详情（成员、群昵称、成员是否隐藏），顺带刷新本地会话行。 */
    suspend fun fetchConversationDetail(id: Long): ConversationDetail {
        // The owner is captured before the request and compared again before the row is written.
        val owner = uid()
        val data = api.call { api.service.conversation(id) }
        // A response without a conversation becomes a NOT_FOUND error. In that case nothing is
        // written and no members are returned.
        val conversation = data.conversation?.toModel()
            ?: throw ApiException("NOT_FOUND", "内容不存在或已删除")
        // The refreshed row is stored only if the same positive account is still signed in. The
        // detail is returned either way.
        if (owner > 0L && owner == uid()) dao.upsertConversation(conversation.toEntity(owner))
        val nicknames = data.memberDetails.orEmpty()
            .mapNotNull { d ->
                val userId = d.user?.id?.takeIf { it > 0L } ?: d.userId
                // The member detail's own nickname wins over the nickname on its nested user, and
                // a blank nickname counts as missing.
                val nick = d.groupNickname?.takeIf { it.isNotBlank() } ?: d.user?.groupNickname?.takeIf { it.isNotBlank() }
                // Entries with no positive id or no nickname are dropped from the map.
                if (userId > 0L && nick != null) userId to nick else null
            }
            .toMap()
        return ConversationDetail(
            conversation = conversation,
            members = data.members.orEmpty().map { it.toModel() },
            memberGroupNicknames = nicknames,
            membersHidden = data.membersHidden,
        )
    }

    suspend fun ensureDirect(userId: Long): Conversation {
        // The conversation is created or found on the server, then cached under the current
        // account. A response without a conversation becomes an INTERNAL error.
        val c = api.call { api.service.directConversation(DirectReq(userId)) }.conversation?.toModel()
            ?: throw ApiException("INTERNAL", "服务器返回数据异常，请稍后重试")
        upsertConversation(c)
        return c
    }

    /**
     * This returns only the id of the direct conversation that ensureDirect produced and cached.
     */
    suspend fun ensureDirectConversation(userId: Long): Long = ensureDirect(userId).id

    /**
     * This is a local lookup only and makes no request. It returns null when the conversation with
     * that peer is not cached.
     */
    suspend fun directConversationForPeer(peerId: Long): Conversation? =
        dao.directConversationFor(uid(), peerId)?.toModel()

    suspend fun setPinned(id: Long, pinned: Boolean) {
        // The server is updated first; if the call throws, the local flag stays as it was.
        api.callUnit { patchPinned(id, pinned) }
        dao.setPinned(id, pinned)
    }

    suspend fun setMuted(id: Long, muted: Boolean) {
        // As with pinning, the local muted flag is written only after the request returns.
        api.callUnit { patchMuted(id, muted) }
        dao.setMuted(id, muted)
    }

    suspend fun deleteConversation(id: Long) {
        // The local rows are removed only when the server delete does not throw.
        api.callUnit { api.service.deleteConversation(id) }
        deleteConversationLocal(id)
    }

    suspend fun deleteConversationLocal(id: Long) {
        // The messages, the conversation row and the read cursor of this id are all removed, so no
        // orphaned messages stay behind.
        dao.deleteMessages(id)
        dao.deleteConversation(id)
        dao.deleteReadState(id)
    }

    /** 退出/移除账号时清掉该账号的会话、消息与已读游标。 */
    suspend fun clearAccount(userId: Long) {
        // Messages are deleted first, while the conversation rows still exist to list the ids.
        // After clearConversationsFor these ids could no longer be found by owner.
        dao.conversationIds(userId).forEach { dao.deleteMessages(it) }
        dao.clearConversationsFor(userId)
        dao.clearReadStatesFor(userId)
    }

    /* ---------------- 已读 ---------------- */

    /** 本地未读立即清零；lastMessageId > 0 时上报服务端。 */
    suspend fun markRead(conversationId: Long, lastMessageId: Long) {
        // The local count is cleared before the request, so the badge drops even if the report
        // then fails.
        dao.setUnread(conversationId, 0)
        // With an id of 0 or below, the change is local only and the server is not told.
        if (lastMessageId > 0L) {
            api.callUnit { api.service.markRead(conversationId, ReadReq(lastMessageId)) }
        }
    }

    suspend fun markAllRead() {
        // The server call goes first; if it throws, local unread counts are left untouched.
        api.callUnit { api.service.markAllRead() }
        dao.clearUnreadFor(uid())
    }

    /** 对端已读游标：首次建行，之后只前进不回退。 */
    suspend fun setPeerRead(conversationId: Long, lastMessageId: Long) {
        // The row takes the owner from uid() at call time and a creation timestamp for lastSortAt.
        dao.insertReadState(
            ReadStateEntity(
                conversationId = conversationId,
                peerLastId = lastMessageId,
                ownerId = uid(),
                lastSortAt = System.currentTimeMillis(),
            )
        )
        // This runs after the insert, so the cursor also moves when the row already existed before
        // this call.
        dao.advancePeerRead(conversationId, lastMessageId)
    }

    /**
     * The owner is fixed when this method is called, not when the flow is collected.
     */
    fun observePeerReads(): Flow<List<ReadStateEntity>> = dao.readStates(uid())

    /* ---------------- 消息 ---------------- */

    /**
     * Rows come from the database ordered by serverMsgId, so unsent ones (id 0) would come first;
     * they are placed after the sent messages not newer than them.
     */
    fun messagesFlow(conversationId: Long): Flow<List<Message>> =
        dao.messages(conversationId).mapAsMessages(this).map { placeUnsent(it) }

    /**
     * This merges the unsent messages in among the sent ones by createdAt while leaving the order
     * of the sent messages unchanged.
     */
    private fun placeUnsent(list: List<Message>): List<Message> {
        // partition keeps each group in the order the database produced it.
        val (sent, unsent) = list.partition { it.id > 0L }
        // With only sent or only unsent messages there is nothing to interleave, so the list is
        // returned as is.
        if (unsent.isEmpty() || sent.isEmpty()) return list
        val out = ArrayList<Message>(list.size)
        var i = 0
        for (m in sent) {
            // An unsent message goes before the first sent message created strictly later; on
            // equal times the sent one comes first. Example: sent messages at 10, 20 and 30 with
            // unsent ones at 15 and 30 give 10, 15, 20, 30 (sent), 30 (unsent).
            while (i < unsent.size && unsent[i].createdAt < m.createdAt) out += unsent[i++]
            out += m
        }
        // Unsent messages newer than every sent message are appended at the end.
        while (i < unsent.size) out += unsent[i++]
        return out
    }

    /**
     * This overlays the remembered server flag on a message read from the database. A message with
     * no remembered flag is returned unchanged, and an equal flag avoids a copy.
     */
    internal fun withServerRecallFlag(m: Message): Message {
        val flag = recallFlags[m.id] ?: return m
        return if (flag == m.canRecallByServer) m else m.copy(canRecallByServer = flag)
    }

    private fun rememberRecallFlag(m: Message) {
        // Unsent messages (id 0) are not recorded, since the map is keyed by server id.
        if (m.id > 0L) recallFlags[m.id] = m.canRecallByServer
    }

    /** 服务端消息覆盖本地同 key 行时保留本地文件路径。 */
    private suspend fun keepLocal(m: Message): Message {
        // A non-blank path on the incoming message wins. Otherwise the cached row with the same
        // localKey supplies its path. For example, a server echo keyed "c:abc" with an empty path
        // keeps the file path of the optimistic row.
        if (m.localPath.isNotBlank()) return m
        val local = dao.message(m.toEntity().localKey) ?: return m
        return if (local.localPath.isNotBlank()) m.copy(localPath = local.localPath) else m
    }

    /** 拉一页消息（beforeId = null 为最新一页）写入缓存。 */
    suspend fun fetchMessages(conversationId: Long, beforeId: Long?): MessagePage {
        val data = api.call { api.service.messages(conversationId, beforeId) }
        val list = data.messages.orEmpty().map { it.toModel(conversationId) }
        list.forEach { rememberRecallFlag(it) }
        // keepLocal reads one row per message before the whole page is upserted.
        dao.upsertMessages(list.map { keepLocal(it).toEntity() })
        // The returned page holds the messages as received. The local paths that keepLocal merged
        // go only into the stored rows.
        return MessagePage(list, data.hasMore)
    }

    /**
     * This fetches the newest page; beforeId is null.
     */
    suspend fun messages(conversationId: Long): MessagePage = fetchMessages(conversationId, null)

    suspend fun oldestServerId(conversationId: Long): Long? = dao.minServerId(conversationId)

    /**
     * This returns 0 when no message with a server id is cached.
     */
    suspend fun maxServerId(conversationId: Long): Long = dao.maxServerId(conversationId) ?: 0L

    /** 写入一条实时消息并更新会话的最后一条与未读；会话未知时通知补拉。 */
    suspend fun applyIncoming(m: Message, countUnread: Boolean) {
        rememberRecallFlag(m)
        // toEntity() is built here only to get the row key the message will be stored under.
        val key = m.toEntity().localKey
        // A message delivered again (e.g. after a reconnect) must not count twice.
        val known = m.id > 0L && dao.message(key)?.serverId == m.id
        // The message is stored even when its conversation is not cached yet.
        dao.upsertMessage(keepLocal(m).toEntity())
        // This does nothing when the conversation row is missing or the message is older than the
        // current preview.
        updateLastFor(m)
        val conv = dao.conversationFor(m.conversationId, uid())
        // For an unknown conversation, the signal is emitted and unread is not bumped. The list
        // refresh that follows brings the server's own count.
        if (conv == null) {
            _backfillTrigger.tryEmit(Unit)
            return
        }
        // The count goes up only when the caller asks for it and the server id was not already
        // cached under this key.
        if (countUnread && !known) dao.bumpUnread(m.conversationId)
    }

    /** 已缓存的消息有更新时覆盖它；未缓存的忽略。 */
    suspend fun applyMessageUpdate(m: Message) {
        rememberRecallFlag(m)
        // An update for a message that is not cached is dropped and adds no row.
        dao.message(m.toEntity().localKey) ?: return
        dao.upsertMessage(keepLocal(m).toEntity())
    }

    /** 标记撤回；被撤回的是会话最后一条时，列表预览一并改为撤回提示。 */
    suspend fun markRecalled(conversationId: Long, messageId: Long, senderId: Long) {
        dao.markRecalled(messageId)
        // A recalled message cannot be recalled again, so the remembered flag is set to false
        // regardless of what the server sent earlier.
        recallFlags[messageId] = false
        val conv = dao.conversationFor(conversationId, uid()) ?: return
        // This is the latest cached row carrying that server id.
        val local = dao.messagesOnce(conversationId).lastOrNull { it.serverId == messageId }
        // The preview changes only when the recalled message is at or after the preview's time.
        // Type, sender and time stay as they were; only the text is replaced.
        if (local != null && local.createdAt >= conv.lastAt) {
            dao.updateLast(
                conversationId, "text", "[消息已撤回]", conv.lastSenderId, conv.lastSenderName,
                conv.lastSenderVipLevel, conv.lastSenderPretty, conv.lastAt,
            )
        } else if (local == null) {
            dao.updateLastContentForSender(conversationId, senderId, "[消息已撤回]")
        }
    }

    private suspend fun updateLastFor(m: Message) {
        // Messages without a positive conversation id never touch a preview.
        if (m.conversationId <= 0L) return
        val conv = dao.conversationFor(m.conversationId, uid()) ?: return
        // An older message, such as one from a history page, never replaces a newer preview. An
        // equal timestamp does replace it.
        if (m.createdAt < conv.lastAt) return
        dao.updateLast(
            m.conversationId,
            m.type,
            if (m.recalled) "[消息已撤回]" else m.content,
            m.senderId,
            m.senderLabel(conv.type == "group"),
            m.senderVipLevel,
            m.senderPretty,
            m.createdAt,
        )
    }

    suspend fun failStaleSending(conversationId: Long) {
        // Every row of the conversation still in SENDING becomes FAILED.
        dao.setAllStatus(conversationId, SendStatus.SENDING.name, SendStatus.FAILED.name)
    }

    suspend fun saveLocal(m: Message) {
        // The message is stored exactly as given; no recall flag, path merge or preview update is
        // applied.
        dao.upsertMessage(m.toEntity())
    }

    /** 发送成功的服务端消息：覆盖乐观行（同 "c:" key），状态 SENT，保留本地文件。 */
    suspend fun saveServer(m: Message) {
        rememberRecallFlag(m)
        // The status is forced to SENT whatever the server message carried, and the preview is
        // then updated from it.
        dao.upsertMessage(keepLocal(m).copy(status = SendStatus.SENT).toEntity())
        updateLastFor(m)
    }

    suspend fun sendMessage(
        conversationId: Long,
        type: String,
        content: String,
        mediaUrl: String = "",
        duration: Int = 0,
        clientId: String,
        replyToMessageId: Long? = null,
    ): Message {
        // Blank strings and a duration of 0 or below become null in the request.
        val req = SendMessageReq(
            type = type,
            content = content.ifBlank { null },
            mediaUrl = mediaUrl.ifBlank { null },
            duration = duration.takeIf { it > 0 },
            clientId = clientId,
            replyToMessageId = replyToMessageId,
        )
        // A response without a message becomes an INTERNAL error. In that case the caller's
        // optimistic row is left as it was.
        val dto = api.call { api.service.sendMessage(conversationId, req) }.message
            ?: throw ApiException("INTERNAL", "服务器返回数据异常，请稍后重试")
        // The clientId is restored when the server does not echo it. For example, clientId "abc"
        // gives localKey "c:abc", the key of the optimistic row.
        val m = dto.toModel(conversationId)
        // Without the echo the server row would get an "s:" key and sit beside the optimistic one.
        return if (m.clientId.isBlank()) m.copy(clientId = clientId, localKey = "c:$clientId") else m
    }

    suspend fun setLocalStatus(localKey: String, status: SendStatus) {
        dao.setMessageStatus(localKey, status.name)
    }

    /**
     * A cached row is returned with the remembered server recall flag applied.
     */
    suspend fun messageByKey(localKey: String): Message? =
        dao.message(localKey)?.toModel()?.let { withServerRecallFlag(it) }

    suspend fun setLocalPath(localKey: String, path: String) {
        dao.setMessageLocalPath(localKey, path)
    }

    suspend fun setMediaUrl(localKey: String, url: String) {
        dao.setMessageMediaUrl(localKey, url)
    }

    /** 已发出的消息先在服务端删除（仅对自己），再删本地行。 */
    suspend fun deleteMessage(m: Message) {
        // A message that was never sent (id 0) is only removed locally. For a sent one, the local
        // row goes only if the server call does not throw.
        if (m.id > 0L) api.callUnit { api.service.deleteMessage(m.id) }
        dao.deleteMessage(m.toEntity().localKey)
    }

    suspend fun recallMessage(m: Message) {
        // When callOrNull yields no message, the row is not rewritten, but markRecalled below
        // still runs.
        val dto = api.callOrNull { api.service.recallMessage(m.id) }?.message
        if (dto != null) {
            val updated = dto.toModel(m.conversationId)
            dao.upsertMessage(
                updated.copy(localKey = m.toEntity().localKey, localPath = m.localPath, canRecallByServer = false).toEntity()
            )
        }
        markRecalled(m.conversationId, m.id, m.senderId)
    }

    suspend fun forwardMessage(conversationId: Long, m: Message) {
        // Each forward gets a fresh random clientId, so it is stored as a new message and not as
        // an echo of the original.
        val sent = sendMessage(
            conversationId, m.type, m.content, m.mediaUrl, m.duration, UUID.randomUUID().toString(),
        )
        saveServer(sent)
    }

    suspend fun pinnedMessages(conversationId: Long): List<Message> =
        api.call { api.service.pinnedMessages(conversationId) }.messages.orEmpty().map { it.toModel(conversationId) }

    suspend fun pinMessage(messageId: Long) {
        api.callUnit { api.service.pinMessage(messageId) }
    }

    suspend fun unpinMessage(messageId: Long) {
        api.callUnit { api.service.unpinMessage(messageId) }
    }

    suspend fun favoriteMessage(messageId: Long) {
        api.callUnit { api.service.favoriteMessage(messageId) }
    }

    suspend fun unfavoriteMessage(messageId: Long) {
        api.callUnit { api.service.unfavoriteMessage(messageId) }
    }

    /**
     * This is the same call as unfavoriteMessage.
     */
    suspend fun unfavorite(messageId: Long) = unfavoriteMessage(messageId)

    suspend fun favorites(before: Long? = null, limit: Int = 30): FavoritePage {
        val data = api.call { api.service.favorites(before, limit) }
        // Entries that do not convert to a model are dropped.
        return FavoritePage(data.favorites.orEmpty().mapNotNull { it.toModel() }, data.hasMore)
    }

    suspend fun reportMessage(messageId: Long, reason: String, detail: String? = null) {
        api.callUnit { api.service.reportMessage(messageId, ReportReq(reason, detail)) }
    }

    suspend fun searchMessages(
        keyword: String,
        limit: Int = 30,
        conversationId: Long? = null,
        before: Long? = null,
    ): List<MessageSearchHit> =
        api.call { api.service.searchMessages(keyword, limit, before, conversationId) }
            .results.orEmpty().mapNotNull { it.toModel() }

    /* ---------------- 群 @ / 会议 / 群通话 ---------------- */

    suspend fun mentionCandidates(groupId: Long): GroupMentionCandidates {
        val data = api.call { api.service.mentionCandidates(groupId) }
        return GroupMentionCandidates(data.restricted, data.members.orEmpty().map { it.toModel() })
    }

    suspend fun startGroupMeeting(groupId: Long, title: String): GroupMeetingStartResult {
        // A blank title is sent as null.
        val data = api.call { api.service.startGroupMeeting(groupId, GroupMeetingStartReq(title.ifBlank { null })) }
        // The announcing message is applied without counting unread. A failure there is ignored,
        // so the meeting result is still returned.
        data.message?.let { runCatching { applyIncoming(it.toModel(), false) } }
        // A response without a meeting becomes an INTERNAL error, after the announcing message has
        // already been applied.
        val meeting = data.meeting?.toModel() ?: throw ApiException("INTERNAL", "服务器返回数据异常，请稍后重试")
        return GroupMeetingStartResult(meeting, data.sfu?.toMeetingModel())
    }

    suspend fun startGroupCall(groupId: Long, kind: String): GroupMeetingStartResult {
        val data = api.call { api.service.startGroupCall(groupId, GroupCallReq(kind)) }
        // This follows the same steps as startGroupMeeting, with the call kind in the request.
        data.message?.let { runCatching { applyIncoming(it.toModel(), false) } }
        val meeting = data.meeting?.toModel() ?: throw ApiException("INTERNAL", "服务器返回数据异常，请稍后重试")
        return GroupMeetingStartResult(meeting, data.sfu?.toMeetingModel())
    }

    suspend fun joinGroupMeeting(groupId: Long): GroupMeetingJoinResult {
        val data = api.call { api.service.joinGroupMeeting(groupId) }
        // Both the meeting and the sfu info may be null here, and no error is raised.
        return GroupMeetingJoinResult(data.meeting?.toModel(), data.sfu?.toMeetingModel())
    }

    suspend fun endGroupMeeting(groupId: Long) {
        api.callUnit { api.service.endGroupMeeting(groupId) }
    }

    suspend fun endGroupCall(groupId: Long) {
        api.callUnit { api.service.endGroupCall(groupId) }
    }

    suspend fun meetingComments(groupId: Long): List<MeetingComment> =
        meetingCommentsOf(api.callOrNull { api.service.groupMeetingComments(groupId) })

    suspend fun sendMeetingComment(groupId: Long, text: String) {
        // The text is trimmed before sending, and the response is ignored.
        api.callOrNull { api.service.sendMeetingComment(groupId, GroupMeetingCommentReq(text.trim())) }
    }

    suspend fun muteMeetingMember(groupId: Long, userId: Long, muted: Boolean) {
        api.callUnit { api.service.muteMeetingMember(groupId, MeetingMuteReq(userId, muted)) }
    }

    suspend fun kickMeetingMember(groupId: Long, userId: Long) {
        api.callUnit { api.service.kickMeetingMember(groupId, MeetingKickReq(userId)) }
    }

    /* ---------------- 红包 / 转账 / 礼物 ---------------- */

    suspend fun sendRedPacket(
        conversationId: Long,
        kind: RedPacketKind,
        totalCoins: Int,
        packetCount: Int,
        targetUserId: Long?,
        greeting: String,
        paymentPassword: String,
        idempotencyKey: String,
    ): RedPacketSendResult {
        // The idempotency key goes into clientId so that the server can recognize a repeated send.
        val req = RedPacketSendReq(
            kind = kind.wire,
            amount = totalCoins,
            count = packetCount,
            targetUserId = targetUserId,
            greeting = greeting.ifBlank { null },
            paymentPassword = paymentPassword,
            clientId = idempotencyKey,
        )
        val data = api.call { api.service.sendRedPacket(conversationId, req) }
        // The red-packet message the server posted is saved as a sent message, which also updates
        // the conversation preview.
        data.message?.let { saveServer(it.toModel(conversationId)) }
        return data.toResult()
    }

    suspend fun sendTransfer(
        conversationId: Long,
        amount: Int,
        note: String?,
        password: String,
        nonce: String,
    ): TransferSendResult {
        // A null or blank note is sent as null.
        val req = TransferSendReq(amount, note?.ifBlank { null }, password, nonce)
        val data = api.call { api.service.sendTransfer(conversationId, req) }
        data.message?.let { saveServer(it.toModel(conversationId)) }
        return data.toResult()
    }

    suspend fun sendGift(
        conversationId: Long,
        receiverId: Long,
        giftType: GiftType,
        prettyIdId: Long?,
        vipLevel: Int?,
        password: String,
        nonce: String,
    ): GiftSendResult {
        val req = GiftSendReq(receiverId, giftType.wire, prettyIdId, vipLevel, password, nonce)
        val data = api.call { api.service.sendGift(conversationId, req) }
        // As with the other payments, the posted message is cached as SENT before the result is
        // built.
        data.message?.let { saveServer(it.toModel(conversationId)) }
        return data.toResult()
    }

    suspend fun giftCatalog(): List<GiftCatalogItem> = api.call { api.service.giftCatalog() }.toModels()

    suspend fun redPacketDetail(id: Long): RedPacketDetail =
        api.call { api.service.redPacket(id) }.toModel() ?: throw ApiException("NOT_FOUND", "内容不存在或已删除")

    suspend fun claimRedPacket(id: Long): RedPacketClaimResult = api.call { api.service.claimRedPacket(id) }.toResult()

    suspend fun transferDetail(id: Long): Transfer =
        api.call { api.service.transfer(id) }.transfer?.toModel() ?: throw ApiException("NOT_FOUND", "内容不存在或已删除")

    suspend fun acceptTransfer(id: Long): TransferAcceptResult = api.call { api.service.acceptTransfer(id) }.toResult()

    suspend fun refundTransfer(id: Long): TransferRefundResult = api.call { api.service.refundTransfer(id) }.toResult()
}
