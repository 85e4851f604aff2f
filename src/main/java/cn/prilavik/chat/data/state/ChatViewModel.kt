/*
 * Holds the state of one open conversation screen and turns user actions into repository, media
 * and wallet calls. On creation it marks stale sending messages failed, loads the conversation
 * detail and group metadata, fetches the newest page, loads pins, and collects app events until
 * the ViewModel is cleared. Each outgoing message is first saved locally in SENDING state under a
 * "c:"-prefixed key, then uploaded if needed, encoded and sent; on success the server copy is
 * stored with saveServer, and on failure the local copy is marked FAILED or removed. Wallet calls
 * go through moneyOperation, which turns failures into MoneyOutcome.Fail and writes returned
 * balances into the session user. One-shot feedback goes out on the toast flow.
 */
package cn.prilavik.chat.data.state

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ActiveMeeting
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.ChatCard
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.FriendNotice
import cn.prilavik.chat.data.model.GiftCatalogItem
import cn.prilavik.chat.data.model.GiftType
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.GroupMentionCandidates
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.RedPacketClaimResult
import cn.prilavik.chat.data.model.RedPacketDetail
import cn.prilavik.chat.data.model.RedPacketKind
import cn.prilavik.chat.data.model.ReplyTo
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.data.model.Sticker
import cn.prilavik.chat.data.model.Transfer
import cn.prilavik.chat.data.model.TransferAcceptResult
import cn.prilavik.chat.data.model.TransferRefundResult
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.repo.ChatRepository
import cn.prilavik.chat.util.ImageUtil
import cn.prilavik.chat.util.MediaMeta
import cn.prilavik.chat.util.VideoUtil

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each instance is bound to a single conversationId, which every repository call, flow filter and
 * local key below uses.
 */
class ChatViewModel(
    internal val conversationId: Long,
    internal val container: AppContainer
) : ViewModel() {

    /**
     * Internal so that other code in the module can reach the shared chat repository through this
     * ViewModel.
     */
    internal val chat: ChatRepository = container.chat

    /**
     * WhileSubscribed(5000) keeps the repository flow running for five seconds after the last
     * collector leaves, so a quick configuration change does not restart it. Collectors see an
     * empty list until the first emission.
     */
    val messages: StateFlow<List<Message>> = chat.messagesFlow(conversationId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Null until the app-wide list contains this id, and null again if the id disappears from it.
     * Mention loading, group-meta fallback, memberIdByName and the single-chat check read it.
     */
    val conversation: StateFlow<Conversation?> =
        container.appState.conversations
            .map { list -> list.find { it.id == conversationId } }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                null
            )

    /**
     * Loading, error and paging flags for the message list. Writers use update {}, so two
     * coroutines changing different fields do not overwrite each other.
     */
    private val _ui = MutableStateFlow(ChatUiState())
    val ui: StateFlow<ChatUiState> = _ui.asStateFlow()

    /**
     * Replaced as a whole by loadPins. unpinAllPins works on a filtered snapshot of it.
     */
    private val _pinned = MutableStateFlow<List<Message>>(emptyList())
    val pinned: StateFlow<List<Message>> = _pinned.asStateFlow()

    /**
     * Written by loadConversationDetail, memberIdByName and refreshGroupMeta. Whichever write
     * finishes last wins.
     */
    private val _members = MutableStateFlow<List<User>>(emptyList())
    val members: StateFlow<List<User>> = _members.asStateFlow()

    /** 群成员的群内昵称（uid → nickname） */
    private val _memberGroupNicknames = MutableStateFlow<Map<Long, String>>(emptyMap())
    val memberGroupNicknames: StateFlow<Map<Long, String>> = _memberGroupNicknames.asStateFlow()

    /** 群成员角色（uid → 角色） */
    private val _memberRoles = MutableStateFlow<Map<Long, String>>(emptyMap())
    val memberRoles: StateFlow<Map<Long, String>> = _memberRoles.asStateFlow()

    private val _mentionCandidates = MutableStateFlow(GroupMentionCandidates())
    val mentionCandidates: StateFlow<GroupMentionCandidates> = _mentionCandidates.asStateFlow()

    private val _mentionLoading = MutableStateFlow(false)
    val mentionLoading: StateFlow<Boolean> = _mentionLoading.asStateFlow()
    /**
     * Set only after a successful load. It is cleared on failure and when refreshGroupMeta finds a
     * single chat, so the next loadMentionCandidates call fetches again.
     */
    private var mentionLoaded = false

    /** 全员禁言是否开启 */
    private val _groupAllMuted = MutableStateFlow(false)
    val groupAllMuted: StateFlow<Boolean> = _groupAllMuted.asStateFlow()

    /** 我在群内的角色 */
    private val _groupMyRole = MutableStateFlow("")
    /**
     * Stays an empty string for single chats and until group detail has loaded.
     */
    val groupMyRole: StateFlow<String> = _groupMyRole.asStateFlow()

    /** 我个人被禁言到的毫秒时间戳（0=未禁言） */
    private val _selfMutedUntil = MutableStateFlow(0L)
    /**
     * Taken from the current user's own member entry. It stays 0 when that entry is missing from
     * the group detail.
     */
    val selfMutedUntil: StateFlow<Long> = _selfMutedUntil.asStateFlow()

    /** 该群信息（null=尚未加载） */
    private val _group = MutableStateFlow<Group?>(null)
    val group: StateFlow<Group?> = _group.asStateFlow()

    /** 该群当前进行中的会议（null=无） */
    private val _activeMeeting = MutableStateFlow<ActiveMeeting?>(null)
    val activeMeeting: StateFlow<ActiveMeeting?> = _activeMeeting.asStateFlow()

    /** 当前进行中的通话（null=无） */
    private val _activeCall = MutableStateFlow<ActiveMeeting?>(null)
    val activeCall: StateFlow<ActiveMeeting?> = _activeCall.asStateFlow()

    /** 群成员是否对我隐藏 */
    private val _membersHidden = MutableStateFlow(false)
    val membersHidden: StateFlow<Boolean> = _membersHidden.asStateFlow()

    /** 附件上传中的临时消息 clientId → 进度(0..1) */
    internal val _uploadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    /**
     * The mutable flow is internal, so other code in the module can write progress keyed by a
     * temporary message's clientId.
     */
    val uploadProgress: StateFlow<Map<String, Float>> = _uploadProgress.asStateFlow()

    // —— 表情包 ——
    /** 我的收藏表情包 */
    private val _stickers = MutableStateFlow<List<Sticker>>(emptyList())
    val stickers: StateFlow<List<Sticker>> = _stickers.asStateFlow()
    private val _stickersLoading = MutableStateFlow(false)
    val stickersLoading: StateFlow<Boolean> = _stickersLoading.asStateFlow()
    /** 收藏表情时的上传中状态 */
    private val _stickerUploading = MutableStateFlow(false)
    val stickerUploading: StateFlow<Boolean> = _stickerUploading.asStateFlow()
    /**
     * True after the first successful list load or sticker upload. It decides whether loadStickers
     * may skip the fetch and whether a load failure is shown as a toast.
     */
    private var stickersLoaded = false

    /**
     * 一次性提示消息。With no replay, a toast emitted while nothing collects is lost. The buffer
     * of 16 lets tryEmit succeed without suspending.
     */
    internal val _toast = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 16)
    /**
     * The code below uses both tryEmit, which never suspends, and emit inside coroutines. Messages
     * sent while nothing is collecting are dropped.
     */
    val toast = _toast.asSharedFlow()

    /** 已保存的列表首个可见项下标 */
    val initialScrollIndex get() = scrollIndex

    /** 已保存的列表首个可见项偏移 */
    val initialScrollOffset get() = scrollOffset

    /** 是否保存过滚动位置 */
    val hasSavedScroll get() = scrollSaved

    /**
     * These live in the ViewModel, so they survive configuration changes. They are only as fresh
     * as the last saveScrollPosition call.
     */
    private var scrollIndex: Int = 0
    private var scrollOffset: Int = 0
    private var scrollSaved = false

    /** 保存当前滚动位置，返回时恢复 */
    fun saveScrollPosition(index: Int, offset: Int) {
        scrollIndex = index
        scrollOffset = offset
        // The flag tells a saved position of index 0, offset 0 apart from one that was never
        // saved.
        scrollSaved = true
    }

    /**
     * Each step launches its own coroutine, so the stale-send cleanup, open, the pin load and
     * event collection interleave at their suspension points instead of waiting for one another.
     */
    init {
        // 启动时把卡在"发送中"的消息置为失败
        viewModelScope.launch { chat.failStaleSending(conversationId) }
        open()
        // 加载置顶消息
        loadPins()
        // 订阅应用事件：置顶 / 撤回 / 群变更 / 群通话 / 重新同步时刷新本会话受影响的部分
        // （ChatViewModelEventCollector）。本会话新消息的已读由 AppState 在会话可见时标记。
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled. The collector receives this ViewModel.
            container.appState.events.collect(ChatViewModelEventCollector(this@ChatViewModel))
        }
    }

    /**
     * Re-entry guard for loadConversationDetail: a call made while a load is running returns at
     * once. It is reset in finally, so a failed fetch does not leave it stuck.
     */
    private var detailLoading = false

    /** 上次拉取消息的时间 */
    private var lastFetchAt = 0L

    private fun open() {
        // open stamps lastFetchAt without checking it. A refreshLatest call within 3 s of opening
        // is therefore skipped.
        lastFetchAt = System.currentTimeMillis()
        viewModelScope.launch {
            // 先加载会话详情与群信息
            loadConversationDetail()
            // Detail and group meta are awaited before the message fetch, and both swallow their
            // own failures, so the page request below still runs if they fail.
            refreshGroupMeta()
            try {
                // A null beforeId asks for the newest page. Only hasMore is read from the result;
                // the list on screen comes from messagesFlow.
                val p = chat.fetchMessages(conversationId, null)
                _ui.update { it.copy(loading = false, error = null, hasMore = p.hasMore) }
                // After a successful open the conversation is marked read whether or not it is
                // visible. refreshLatest checks visibility first.
                markRead()
            } catch (e: Exception) {
                // Cancellation is rethrown, so leaving the screen ends the coroutine instead of
                // showing an error.
                if (e is CancellationException) throw e
                // 失败时显示错误信息，不清空已缓存气泡
                _ui.update { it.copy(
                    loading = false,
                    error = e.message ?: "加载失败，请稍后重试"
                ) }
            }
        }
    }

    /** 本地没有该会话时加载会话详情 */
    fun ensureConversationLoaded() {
        viewModelScope.launch {
            // Fetches only when the repository has no stored conversation. The detailLoading guard
            // also drops the call if a load is already running.
            if (chat.conversation(conversationId) == null) loadConversationDetail()
        }
    }

    private suspend fun loadConversationDetail() {
        if (detailLoading) return
        detailLoading = true
        try {
            // runCatching keeps a failed fetch from escaping. On failure the previous members,
            // nicknames and hidden flag stay as they were.
            val r = runCatching { chat.fetchConversationDetail(conversationId) }
            r.onSuccess { d ->
                _members.value = d.members
                _memberGroupNicknames.value = d.memberGroupNicknames
                if (_membersHidden.value != d.membersHidden) {
                    _membersHidden.value = d.membersHidden
                }
            }
        } finally {
            detailLoading = false
        }
    }

    fun refreshGroupState() {
        // Public, non-suspending entry point for re-reading group metadata from the UI.
        viewModelScope.launch { refreshGroupMeta() }
    }

    /**
     * 静默拉取最新一页消息作兜底，3s 防抖。
     * 拉到后若本会话正处于前台可见态，顺手 markRead——不可见时不自动已读。
     */
    fun refreshLatest() {
        val now = System.currentTimeMillis()
        // Example: if the last fetch was at 10 000 ms, a call at 12 500 ms returns early and one
        // at 13 000 ms goes ahead. The stamp is written before the request, so a failed fetch
        // still blocks another try for 3 s.
        if (now - lastFetchAt < 3_000) return
        lastFetchAt = now
        viewModelScope.launch {
            try {
                val page = chat.fetchMessages(conversationId, beforeId = null) // beforeId=null：最新一页
                _ui.update { it.copy(loading = false, error = null, hasMore = page.hasMore) }
                // Visibility is checked after the page arrives, so it reflects the state at that
                // moment rather than when the call was made.
                if (isVisibleToUser()) markRead()
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // 兜底拉取失败静默
            }
        }
    }

    /**
     * 本会话当前是否在用户眼前：App 处于前台且“当前会话”就是本会话。
     */
    private fun isVisibleToUser(): Boolean {
        val appState = container.appState
        // Both conditions are sampled once per call: the app must be in the foreground and its
        // current conversation id must equal this one. A null current id counts as not visible.
        if (!appState.foreground) return false
        val cur = appState.currentConversationId.value
        return cur != null && cur == conversationId
    }

    /** 失败重试：重置加载态后重新打开会话。 */
    fun retryLoad() {
        // Setting loading back to true also makes loadMore return early until open finishes.
        _ui.update { it.copy(loading = true, error = null) }
        open()
    }

    /**
     * 上滑 / 点「加载更多」续拉更早一页。fire-and-forget——结果写回 [ui] 交 UI observe。
     * loading / loadingMore 时短路，hasMore=false 时也不发请求。
     */
    fun loadMore() {
        val cur = _ui.value
        // Example: with loading = false, loadingMore = false and hasMore = true the call goes
        // ahead; if any of the three fails, nothing is launched.
        if (cur.loading || cur.loadingMore || !cur.hasMore) return
        viewModelScope.launch {
            _ui.update { it.copy(loadingMore = true) }
            try {
                val oldest = chat.oldestServerId(conversationId) // null：本地没有消息
                if (oldest != null) {
                    // The request asks for messages strictly older than the repository's
                    // oldestServerId cursor.
                    val page = chat.fetchMessages(conversationId, beforeId = oldest)
                    // 空响应说明没有更早一页了，立刻 hasMore=false，避免持续触发请求
                    _ui.update { it.copy(hasMore = page.hasMore && page.messages.isNotEmpty()) }
                } else {
                    // 本地没有任何消息，没有更早一页可拉
                    _ui.update { it.copy(hasMore = false) }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // 拉不到更早一页不必打断 UI（hasMore 不变，下次再试），toast 提示一下即可
                _toast.tryEmit(e.message ?: "加载更多失败")
            } finally {
                // Cleared in finally, so a failure or cancellation never leaves loadingMore set,
                // which would block every later loadMore.
                _ui.update { it.copy(loadingMore = false) }
            }
        }
    }

    fun markRead() {
        viewModelScope.launch {
            // The highest server id stored locally is sent as the read position. The coroutine has
            // no error handling of its own.
            val max = chat.maxServerId(conversationId)
            chat.markRead(conversationId, max)
        }
    }

    fun loadPins() {
        viewModelScope.launch {
            // A failure is ignored and the previous pinned list stays. recall and deleteMessage
            // call this after success to refresh the pin bar.
            runCatching { chat.pinnedMessages(conversationId) }.onSuccess { _pinned.value = it }
        }
    }

    fun unpinAllPins() {
        // Only messages that already have a server id can be unpinned
        val pinsSnapshot = _pinned.value.filter { it.id > 0L }
        if (pinsSnapshot.isEmpty()) return
        // 逐条取消并给聚合提示（ChatViewModelUnpinAllPins.kt）
        viewModelScope.launch { unpinAllPins(pinsSnapshot) }
    }

    /** Loads group members for @ mention autocomplete. */
    fun loadMentionCandidates(force: Boolean = false) {
        // A repeat call returns while a load is running or after one has succeeded. force = true
        // skips both checks and starts another request even if one is in flight.
        if (!force && (mentionLoaded || _mentionLoading.value)) return
        _mentionLoading.value = true
        viewModelScope.launch {
            try {
                // Prefers the observed conversation and falls back to the stored one when the flow
                // has not emitted yet.
                val conv = conversation.value ?: chat.conversation(conversationId)
                if (conv == null || !conv.isGroup) {
                    _mentionLoading.value = false
                    return@launch
                }
                // A group conversation without a groupId cannot be queried, so loading stops
                // without setting mentionLoaded.
                val groupId = conv.groupId ?: run {
                    _mentionLoading.value = false
                    return@launch
                }
                _mentionCandidates.value = chat.mentionCandidates(groupId)
                mentionLoaded = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mentionLoaded = false
            } finally {
                _mentionLoading.value = false
            }
        }
    }

    fun recall(message: Message) {
        // An already recalled message is ignored silently. An unsent one (id <= 0) gets a toast,
        // because the server has nothing to recall yet.
        if (message.recalled) return
        if (message.id <= 0L) {
            _toast.tryEmit("消息发送中，请稍后")
            return
        }
        viewModelScope.launch {
            try {
                chat.recallMessage(message)
                _toast.emit("已撤回")
                loadPins()
                // The conversation list refresh is best effort. Its failure is swallowed, so it
                // cannot turn a successful recall into an error toast.
                runCatching { container.appState.refreshConversations() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toast.emit(e.message ?: "撤回失败")
            }
        }
    }

    fun deleteMessage(message: Message) {
        viewModelScope.launch {
            try {
                // There is no id check here, unlike recall, so messages still in SENDING or FAILED
                // state are passed to the repository as well.
                chat.deleteMessage(message)
                _toast.emit("已删除")
                loadPins()
                runCatching { container.appState.refreshConversations() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toast.emit(e.message ?: "删除失败")
            }
        }
    }

    fun togglePin(message: Message, pinnedNow: Boolean) {
        // Pinning needs a server id, so temporary messages are stopped with a toast before any
        // coroutine starts.
        if (message.id <= 0L) {
            _toast.tryEmit("消息发送成功后才能置顶")
            return
        }
        // 置顶 / 取消置顶并提示（ChatViewModelTogglePin.kt）
        viewModelScope.launch { togglePin(pinnedNow, message) }
    }

    fun favorite(message: Message) {
        // Messages without a server id (id <= 0) are still being sent and
        // cannot be favorited yet.
        if (message.id <= 0L) {
            _toast.tryEmit("消息发送成功后才能收藏")
            return
        }
        viewModelScope.launch {
            try {
                chat.favoriteMessage(message.id)
                _toast.emit("已收藏")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toast.emit(e.message ?: "收藏失败")
            }
        }
    }

    /** Bulk-delete [messages]. Does nothing for an empty list. */
    fun deleteMessages(messages: List<Message>) {
        if (messages.isEmpty()) return
        viewModelScope.launch { deleteMessagesAction(messages) }
    }

    /** Bulk-favorite the supplied messages. Only messages with a real server
     *  id (id > 0) can be favorited — temp messages get filtered out client-side;
     *  if none are left, a toast asks the user to wait. */
    fun favoriteMessages(messages: List<Message>) {
        // Example: selected messages with ids 12, 0 and -1 leave only message 12 to be favorited.
        val toSave = messages.filter { it.id > 0 }
        if (toSave.isEmpty()) {
            _toast.tryEmit("消息发送中，请稍后")
            return
        }
        viewModelScope.launch { favoriteMessagesAction(toSave) }
    }

    /** Report a message. Failures of the network call are shown as a toast. */
    fun report(message: Message, reason: String) {
        // Messages without a server id (id <= 0) are still being sent and
        // cannot be reported yet.
        if (message.id <= 0L) {
            _toast.tryEmit("消息发送中，请稍后")
            return
        }
        viewModelScope.launch {
            try {
                // The reason string is sent exactly as given, without trimming.
                chat.reportMessage(message.id, reason)
                _toast.emit("举报成功，我们会尽快处理")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toast.emit(e.message ?: "举报失败")
            }
        }
    }

    /** Send a text message. It is saved to the local store in `sending`
     *  state first, then handed to [deliver]. */
    fun sendText(raw: String, replyTo: Message? = null) {
        // The trimmed text is what gets sent. Input made only of whitespace returns without
        // creating a message.
        val content = raw.trim()
        if (content.isEmpty()) return
        // Without a signed-in user there are no sender fields, so nothing is created.
        val me = container.session.user ?: return
        // The same random UUID backs both localKey (with a "c:" prefix) and clientId.
        val clientId = UUID.randomUUID().toString()
        // id 0 marks a message the server does not know yet. Recall, pin, favorite and report
        // refuse messages with id <= 0.
        val temp = Message(
            id = 0L,
            localKey = "c:$clientId",
            conversationId = conversationId,
            senderId = me.id,
            senderName = me.displayName,
            senderAvatar = me.avatar,
            type = "text",
            content = content,
            clientId = clientId,
            createdAt = System.currentTimeMillis(),
            status = SendStatus.SENDING,
            replyTo = replyTo?.let {
                // Only the fields needed to render the quote are kept. deliver sends just the
                // messageId, and only when it is positive.
                ReplyTo(
                    messageId = it.id,
                    senderId = it.senderId,
                    senderName = it.senderName,
                    type = it.type,
                    preview = it.preview
                )
            }
        )
        viewModelScope.launch {
            // The local copy is saved first, so the bubble appears at once in SENDING state.
            // deliver then stores the server copy or changes the status.
            chat.saveLocal(temp)
            deliver(temp)
        }
    }

    /** Send an image referenced by a local content URI. */
    fun sendImage(uri: Uri, caption: String = "", sticker: Boolean = false) {
        // Wraps the single uri in a list, so both entry points share the empty-list and signed-in
        // checks.
        sendImages(listOf(uri), caption, sticker)
    }

    /** Send several images with an optional caption, trimmed before use.
     *  Does nothing for an empty list or when no user is signed in. */
    fun sendImages(uris: List<Uri>, caption: String = "", sticker: Boolean = false) {
        if (uris.isEmpty()) return
        val me = container.session.user ?: return
        val captionText = caption.trim()
        // The user is resolved and the caption trimmed before the suspend overload takes over.
        viewModelScope.launch { sendImages(uris, captionText, me, sticker) }
    }

    // ---- Stickers (表情包) ------------------------------------------------

    /**
     * Lazy-load the sticker catalogue. Repeat calls are no-ops while a load
     * is running, and once loaded unless [force] is true.
     */
    fun loadStickers(force: Boolean = false) {
        // The in-flight check comes first, so even force = true is dropped while a load is
        // running.
        if (_stickersLoading.value) return
        if (stickersLoaded && !force) return
        _stickersLoading.value = true
        viewModelScope.launch {
            try {
                _stickers.value = container.stickers.list()
                stickersLoaded = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only toast when nothing has been loaded yet; a failed
                // refresh keeps the previously loaded list silently.
                if (!stickersLoaded) {
                    _toast.tryEmit(e.message ?: "表情包加载失败")
                }
            } finally {
                _stickersLoading.value = false
            }
        }
    }

    // ===== 表情 =====

    fun uploadSticker(uri: Uri) {
        // Only one upload runs at a time. A second call while one is running is dropped without a
        // toast.
        if (_stickerUploading.value) return
        _stickerUploading.value = true
        viewModelScope.launch {
            try {
                // The image size is read on the IO dispatcher. A null size is passed on as null
                // width and height.
                val size = withContext(Dispatchers.IO) { uploadStickerSize(uri) }
                val url = container.media.uploadSticker(uri)
                val sticker = container.stickers.add(url, size?.width, size?.height)
                if (sticker != null) {
                    // The new sticker goes to the front of the list. Any existing entry with the
                    // same id is removed first, so it is not listed twice.
                    _stickers.update { listOf(sticker) + it.filter { old -> old.id != sticker.id } }
                } else {
                    // When add returns no sticker, the whole list is reloaded from the server
                    // instead.
                    _stickers.value = container.stickers.list()
                }
                // Set here as well, so a later loadStickers call without force skips the fetch.
                stickersLoaded = true
                _toast.tryEmit("已添加表情")
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _toast.tryEmit(stickerErrorMessage(e))
            } finally {
                _stickerUploading.value = false
            }
        }
    }

    fun deleteSticker(sticker: Sticker) {
        viewModelScope.launch {
            try {
                container.stickers.remove(sticker.id)
                // The local list changes only after the server removal succeeds. On failure the
                // sticker stays and an error toast is shown.
                _stickers.update { it.filter { old -> old.id != sticker.id } }
                _toast.tryEmit("已删除表情")
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _toast.tryEmit(stickerErrorMessage(e))
            }
        }
    }

    fun sendSticker(sticker: Sticker) {
        val me = container.session.user ?: return
        val url = sticker.url.trim()
        // A sticker whose url is blank after trimming is ignored silently.
        if (url.isEmpty()) return
        val clientMsgId = UUID.randomUUID().toString()
        // Dimensions are sent only when both are positive. Example: 0 × 120 gives null, so the
        // encoded content carries no size.
        val size = if (sticker.width > 0 && sticker.height > 0) {
            MediaMeta.Size(sticker.width, sticker.height)
        } else {
            null
        }
        // The sticker already has a remote url, so there is no upload step and no reply. The
        // request goes straight to sendMessage instead of through deliver.
        val content = MediaMeta.encode(url, size, sticker = true)
        val local = Message(
            localKey = "c:$clientMsgId",
            conversationId = conversationId,
            senderId = me.id,
            senderName = me.displayName,
            senderAvatar = me.avatar,
            type = "image",
            content = content,
            mediaUrl = url,
            clientId = clientMsgId,
            createdAt = System.currentTimeMillis(),
            status = SendStatus.SENDING
        )
        viewModelScope.launch {
            chat.saveLocal(local)
            try {
                val sent = chat.sendMessage(
                    conversationId = conversationId,
                    type = "image",
                    content = content,
                    mediaUrl = url,
                    clientId = clientMsgId
                )
                chat.saveServer(sent)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Every error code is handled the same way here: the message is marked FAILED, a
                // friend notice may be added, and the error text is shown.
                chat.setLocalStatus(local.localKey, SendStatus.FAILED)
                notifyFriendRelationship(e)
                _toast.tryEmit(e.message ?: "表情发送失败")
            }
        }
    }

    /**
     * Known ApiException codes map to fixed text. Other errors, including non-API exceptions with
     * a null code, use the exception message unless it is blank, then a generic text.
     */
    private fun stickerErrorMessage(e: Exception): String = when ((e as? ApiException)?.code) {
        "STICKER_LIMIT" -> "最多保存 50 个表情，请先删除一些"
        "STICKER_TOO_LARGE" -> "表情图片不能超过 2MB"
        else -> e.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
    }

    fun sendVideos(uris: List<Uri>) {
        // Both the empty-list and signed-in checks run before the suspend overload is launched
        // with the resolved user.
        if (uris.isEmpty()) return
        val user = container.session.user ?: return
        viewModelScope.launch {
            sendVideos(uris, user)
        }
    }

    /** Sends a card as an encoded text message, saving it locally before delivery. */
    fun sendCard(
        card: ChatCard,
        replyTo: Message? = null,
        onFailed: ((String) -> Unit)? = null
    ) {
        // A card with a blank kind is dropped before encoding.
        if (card.kind.isBlank()) return
        // The card travels as encoded text inside a text message, so deliver sends it without an
        // upload.
        val content = ChatCard.encode(card)
        val user = container.session.user ?: return
        val clientId = UUID.randomUUID().toString()
        val local = Message(
            localKey = "c:$clientId",
            conversationId = conversationId,
            senderId = user.id,
            senderName = user.displayName,
            senderAvatar = user.avatar,
            type = "text",
            content = content,
            clientId = clientId,
            createdAt = System.currentTimeMillis(),
            status = SendStatus.SENDING,
            replyTo = replyTo?.let { ReplyTo(it.id, it.senderId, it.senderName, it.type, it.preview) }
        )
        viewModelScope.launch {
            chat.saveLocal(local)
            // onFailed is forwarded to deliver, which calls it only for the two meeting refusal
            // codes. Other failures do not invoke it.
            deliver(local, onFailed)
        }
    }

    fun sendCallCard(
        kind: String,
        title: String,
        callType: String,
        status: String,
        note: String = "",
        topic: String = "",
        onFailed: ((String) -> Unit)? = null
    ) {
        // Builds a call card from the given fields and sends it through sendCard, so the same
        // blank-kind check and failure callback apply.
        sendCard(
            ChatCard(
                kind = kind,
                title = title,
                note = note,
                callType = callType,
                topic = topic,
                status = status
            ),
            onFailed = onFailed
        )
    }

    suspend fun memberIdByName(rawName: String): Long? {
        // Example: "  @Alice " becomes "Alice" before matching. Input that is only "@" or
        // whitespace returns null.
        val target = rawName.trim().removePrefix("@")
        if (target.isEmpty()) return null
        // A member matches when its display name, orangeId or group nickname equals the target
        // exactly.
        _members.value.firstOrNull { it.matchesMemberName(target) }?.let { return it.id }
        // isGroup != false holds for groups and also while the conversation is still null, so an
        // unknown conversation refetches too. A known single chat skips the fetch.
        if (conversation.value?.isGroup != false) {
            // Not found locally: reload the member list from the server and look again.
            runCatching { chat.fetchConversationDetail(conversationId) }
                .onSuccess { detail ->
                    _members.value = detail.members
                    _memberGroupNicknames.value = detail.memberGroupNicknames
                }
        }
        // The second lookup runs on the refreshed list, or on the same list if the fetch failed or
        // was skipped.
        return _members.value.firstOrNull { it.matchesMemberName(target) }?.id
    }

    private fun User.matchesMemberName(target: String): Boolean =
        displayName == target || orangeId == target || _memberGroupNicknames.value[id] == target

    internal suspend fun refreshGroupMeta() {
        // Prefer the stored conversation, falling back to the observed one.
        val conv = chat.conversation(conversationId) ?: conversation.value ?: return
        // In a single chat every group-only field is reset, so values from an earlier group load
        // do not linger.
        if (!conv.isGroup) {
            _memberGroupNicknames.value = emptyMap()
            _memberRoles.value = emptyMap()
            // Drop group-only mention data and reset the loader latch.
            _mentionCandidates.value = GroupMentionCandidates()
            mentionLoaded = false
            _groupAllMuted.value = false
            _groupMyRole.value = ""
            _selfMutedUntil.value = 0L
            // Single chats have no group metadata or active meeting.
            _group.value = null
            _activeMeeting.value = null
            _activeCall.value = null
            _membersHidden.value = false
            return
        }
        // A group conversation without a groupId returns before the request and leaves every field
        // as it was.
        val gid = conv.groupId ?: return
        runCatching { container.social.groupDetail(gid) }
            .onSuccess { detail ->
                _members.value = detail.members.map { it.user }
                // Nicknames and roles come from the same detail response, keyed by user id. If an
                // id appears twice, associate keeps the last entry.
                _memberGroupNicknames.value = detail.members.associate { it.user.id to it.groupNickname }
                _memberRoles.value = detail.members.associate { it.user.id to it.role }
                _groupAllMuted.value = detail.group.allMuted
                _groupMyRole.value = detail.myRole
                val selfId = container.session.currentUserId
                // Example: if the current user's row has mutedUntil 0, or there is no such row,
                // the value becomes 0.
                _selfMutedUntil.value = detail.members.firstOrNull { it.user.id == selfId }?.mutedUntil ?: 0L
                _group.value = detail.group
                _activeMeeting.value = detail.activeMeeting
                _activeCall.value = detail.activeCall
                _membersHidden.value = detail.membersHidden
            }
            // Failures are ignored; the previous state stays.
    }

  /**
   * A voice message keeps only the local file path and the duration. deliver uploads the file
   * through uploadLocal before sending.
   */
  fun sendVoice(file: File, duration: Int) {
    val me = container.session.user ?: return
    val clientId = UUID.randomUUID().toString()
    val key = "c:$clientId"
    val local =
      Message(
        localKey = key,
        conversationId = conversationId,
        senderId = me.id,
        senderName = me.displayName,
        senderAvatar = me.avatar,
        type = "voice",
        duration = duration,
        clientId = clientId,
        createdAt = System.currentTimeMillis(),
        status = SendStatus.SENDING,
        localPath = file.absolutePath,
      )
    viewModelScope.launch {
      chat.saveLocal(local)
      deliver(local)
    }
  }

  fun resend(message: Message) {
    viewModelScope.launch {
      // Prefer the stored copy; only messages that failed are sent again.
      val current = chat.messageByKey(message.localKey) ?: message
      // A message in SENDING or SENT state ends the coroutine here without a toast or a status
      // change.
      if (current.status != SendStatus.FAILED) return@launch
      chat.setLocalStatus(message.localKey, SendStatus.SENDING)
      try {
        val url =
          when {
            current.type == "text" -> ""
            // A media url saved by an earlier attempt is reused, so an upload that already
            // succeeded is not repeated.
            current.mediaUrl.isNotBlank() -> current.mediaUrl
            else -> uploadLocal(current)
          }
        val content = mediaContent(current, url)
        chat.sendMessage(
          conversationId,
          current.type,
          content,
          url,
          current.duration,
          current.clientId,
          replyToMessageId = current.replyTo?.messageId?.takeIf { it > 0L },
        )
          .let { chat.saveServer(it) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // Unlike deliver, there is no special handling for the group-mute or meeting codes. Every
        // failure puts the message back to FAILED.
        chat.setLocalStatus(message.localKey, SendStatus.FAILED)
        notifyFriendRelationship(e)
        _toast.tryEmit(e.message ?: "发送失败")
      }
    }
  }

    /** 把本地消息发送到服务端；失败时按错误码标记失败或撤回本地消息。 */
    private suspend fun deliver(local: Message, onFailed: ((String) -> Unit)? = null) {
        try {
            // 文本消息不带媒体地址；媒体消息优先用已有地址，否则先上传本地文件
            val mediaUrl = when {
                local.type == "text" -> ""
                local.mediaUrl.isNotBlank() -> local.mediaUrl
                else -> uploadLocal(local)
            }
            val content = mediaContent(local, mediaUrl)
            // Reply ids of 0 or less are dropped, so a quote of an unsent message is sent without
            // a reply link.
            val replyToId = local.replyTo?.messageId?.takeIf { it > 0L }
            val server = chat.sendMessage(
                conversationId, local.type, content, mediaUrl, local.duration,
                local.clientId, replyToMessageId = replyToId,
            )
            chat.saveServer(server)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Non-API exceptions get an empty code and take the generic branch.
            val code = (e as? ApiException)?.code ?: ""
            when (code) {
                "GROUP_ALL_MUTED" -> {
                    // In an all-muted group the message is kept as FAILED and no friend notice is
                    // inserted.
                    chat.setLocalStatus(local.localKey, SendStatus.FAILED)
                    _toast.tryEmit("全员禁言中，仅群主和管理员可发言")
                }
                "GROUP_MEETING_FORBIDDEN", "GROUP_MEETING_REQUIRES_PRETTY" -> {
                    // 服务端已拒绝，撤掉本地消息
                    chat.deleteMessage(local)
                    val text = if (code == "GROUP_MEETING_REQUIRES_PRETTY")
                        "开通群靓号后才能发起群会议" else "仅群主或管理员可发起群会议"
                    _toast.tryEmit(text)
                    // This branch is the only one that calls onFailed, and it passes the error
                    // code.
                    onFailed?.invoke(code)
                }
                else -> {
                    chat.setLocalStatus(local.localKey, SendStatus.FAILED)
                    notifyFriendRelationship(e)
                    _toast.tryEmit(e.message ?: "发送失败")
                }
            }
        }
    }

    /** 好友关系类错误码：在会话里插入一条系统提示（同一错误码只插一次）。 */
    internal suspend fun notifyFriendRelationship(e: Exception) {
        val code = (e as? ApiException)?.code ?: ""
        // Example: a code that isNoticeCode rejects returns here. An accepted code inserts one
        // system message whose key combines the conversation and the code.
        if (!FriendNotice.isNoticeCode(code)) return
        if (chat.messageByKey(FriendNotice.localKey(conversationId, code)) != null) return
        chat.saveLocal(
            Message(
                localKey = FriendNotice.localKey(conversationId, code),
                conversationId = conversationId,
                senderId = 0L,
                type = "system",
                content = FriendNotice.encode(code),
                createdAt = System.currentTimeMillis(),
                status = SendStatus.SENT,
            )
        )
    }

    /** 设置支付密码；成功返回 null，失败返回错误信息。 */
    suspend fun setPaymentPassword(password: String): String? = try {
        container.auth.updatePaymentPassword(null, password)
        null
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than returned as an error message.
        throw e
    } catch (e: Exception) {
        e.message ?: "设置支付密码失败"
    }

    /** 发红包，成功后用返回的余额更新金币。 */
    suspend fun sendRedPacket(kind: RedPacketKind, amount: Int, count: Int, targetUserId: Long?, greeting: String, password: String): MoneyOutcome<Unit> = moneyOperation {
        // 单聊 → 强制 1 包 EXCLUSIVE，目标 = 对端。
        val conv = chat.conversation(conversationId)
        // True only for a known single chat. When the conversation is not stored locally, the
        // group path is used with the caller's values.
        val isSingle = conv?.isGroup == false
        val finalKind: RedPacketKind
        val finalCount: Int
        val finalTarget: Long?
        if (isSingle) {
            finalKind = RedPacketKind.EXCLUSIVE
            finalCount = 1
            // The peer id takes precedence over the caller's target. targetUserId is used only
            // when peerId is null.
            finalTarget = conv?.peerId ?: targetUserId
        } else {
            finalKind = kind
            finalCount = count
            finalTarget = targetUserId
        }
        // A fresh idempotency key is made on every call, so calling this method again counts as a
        // new request.
        val resp = chat.sendRedPacket(
            conversationId, kind = finalKind, totalCoins = amount, packetCount = finalCount, targetUserId = finalTarget,
            greeting = greeting, paymentPassword = password,
            idempotencyKey = UUID.randomUUID().toString(),
        )
        // The balance returned by the server replaces the session coins; nothing is computed
        // locally.
        applyCoins(resp.coins)
    }

    /** 发送转账。成功后刷新本地钱包余额。 */
    suspend fun sendTransfer(amount: Int, note: String?, password: String): MoneyOutcome<Unit> =
        moneyOperation {
            // Amount, note and password are passed as given, with a new UUID as the last argument
            // each time.
            val r = chat.sendTransfer(
                conversationId, amount, note, password, UUID.randomUUID().toString()
            )
            applyCoins(r.coins)
        }

    /** 发送 gift 礼物（含靓号/VIP 特殊物品）。成功后刷新本地钱包余额。 */
    suspend fun sendGift(
        item: GiftCatalogItem,
        receiverId: Long,
        password: String,
    ): MoneyOutcome<Unit> = moneyOperation {
        // Only the field that matches the gift type is sent: prettyIdId for PRETTY_ID and vipLevel
        // for VIP. Otherwise both are null.
        val r = chat.sendGift(
            conversationId = conversationId,
            receiverId = receiverId,
            giftType = item.giftType,
            prettyIdId = if (item.giftType == GiftType.PRETTY_ID) item.prettyIdId else null,
            vipLevel = if (item.giftType == GiftType.VIP) item.vipLevel else null,
            password = password,
            nonce = UUID.randomUUID().toString(),
        )
        applyCoins(r.coins)
    }

    /** 拉取礼物商店商品目录。 */
    suspend fun giftCatalog(): MoneyOutcome<List<GiftCatalogItem>> =
        moneyOperation { chat.giftCatalog() }

    /** 拉取单个红包详情。 */
    suspend fun redPacketDetail(redPacketId: Long): MoneyOutcome<RedPacketDetail> =
        moneyOperation { chat.redPacketDetail(redPacketId) }

    /** 领取红包。成功后刷新本地钱包余额。 */
    suspend fun claimRedPacket(redPacketId: Long): MoneyOutcome<RedPacketClaimResult> =
        moneyOperation {
            val r = chat.claimRedPacket(redPacketId)
            applyCoins(r.coins)
            r
        }

    /** 拉取单条转账详情。 */
    suspend fun transferDetail(transferId: Long): MoneyOutcome<Transfer> =
        moneyOperation { chat.transferDetail(transferId) }

    /** 收款。成功后刷新本地钱包余额。 */
    suspend fun acceptTransfer(transferId: Long): MoneyOutcome<TransferAcceptResult> =
        moneyOperation {
            val r = chat.acceptTransfer(transferId)
            applyCoins(r.coins)
            r
        }

    /** 退款。返还金额为正时刷新本地钱包余额。 */
    suspend fun refundTransfer(transferId: Long): MoneyOutcome<TransferRefundResult> =
        moneyOperation {
            val r = chat.refundTransfer(transferId)
            // Example: a refund result with coins 0 leaves the session balance unchanged, while
            // 120 sets it to 120.
            if (r.coins > 0) applyCoins(r.coins)
            r
        }

    /** 把服务端回传的最新余额应用到本地 session user。 */
    private suspend fun applyCoins(coins: Int) {
        // Without a signed-in user the returned balance is simply not stored.
        val current = container.session.user ?: return
        container.session.updateUser(current.copy(coins = coins))
    }

    /** 统一包装红包/转账/礼物的数据操作：成功返回 Ok，失败返回带中文提示的 Fail */
    private suspend fun <T> moneyOperation(block: suspend () -> T): MoneyOutcome<T> = try {
        // block runs inside the try, so any exception it throws, including one from applyCoins,
        // becomes a Fail.
        MoneyOutcome.Ok(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Friend-relationship codes also insert a system notice into the conversation before the
        // failure is returned.
        notifyFriendRelationship(e)
        // The raw code is kept beside the user-facing text. Non-API errors carry an empty code.
        MoneyOutcome.Fail(moneyMessage(e), (e as? ApiException)?.code.orEmpty())
    }

    /**
     * Known wallet codes map to fixed text. Unknown codes fall back to the exception message when
     * it is not blank, and then to a generic text.
     */
    private fun moneyMessage(e: Exception): String {
        val code = (e as? ApiException)?.code.orEmpty()
        return when (code) {
            "RED_PACKET_EXPIRED" -> "红包已过期"
            "RED_PACKET_CLAIMED" -> "你已经领取过该红包"
            "RED_PACKET_FINISHED" -> "红包已被领完"
            "RED_PACKET_EXCLUSIVE" -> "这是专属红包，仅指定好友可领取"
            "TRANSFER_ACCEPTED" -> "该转账已被领取"
            "TRANSFER_REFUNDED" -> "该转账已退回"
            "INSUFFICIENT_COINS" -> "橘子币不足"
            "TRANSFER_SELF" -> "不能给自己转账"
            "GIFT_SELF" -> "不能给自己赠送礼物"
            "PAYMENT_PASSWORD_INVALID" -> "支付密码错误，请重试"
            "PAYMENT_PASSWORD_NOT_SET" -> "请先设置支付密码"
            else -> e.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
        }
    }

    /** 图片/视频消息：把媒体地址、尺寸、文字和表情标记编码进 content */
    private fun mediaContent(message: Message, mediaUrl: String): String {
        // Other types, such as text and voice, keep their content unchanged.
        if (message.type != "image" && message.type != "video") return message.content
        // content 中没有尺寸信息时，用本地文件补算；失败则不带尺寸
        val orig = MediaMeta.parse(message.content) ?: runCatching {
            message.localPath.takeIf { it.isNotBlank() && File(it).exists() }?.let { lp ->
                val f = File(lp)
                if (message.type == "image") MediaMeta.imageSize(f) else MediaMeta.videoSize(f)
            }
        }.getOrNull()
        // Re-encodes the content with the final remote url while keeping the caption text and the
        // sticker flag from the old content.
        return MediaMeta.encode(
            mediaUrl,
            orig,
            MediaMeta.parseText(message.content),
            MediaMeta.isSticker(message.content)
        )
    }

    private suspend fun uploadLocal(message: Message): String {
        // A blank path leaves nothing to upload, so the send fails with a hint to send again.
        if (message.localPath.isBlank()) throw IllegalStateException("原文件已失效，请重新发送")
        return when (message.type) {
            "image" -> {
                val file = if (message.localPath.startsWith("content://")) {
                    withContext(Dispatchers.IO) {
                        ImageUtil.compressImage(
                            container.appContext,
                            android.net.Uri.parse(message.localPath)
                        )
                    }
                } else {
                    File(message.localPath)
                }
                if (!file.exists()) throw IllegalStateException("原文件已失效，请重新发送")
                // The resolved file path is stored before the upload, so a later resend reads the
                // file instead of the URI.
                chat.setLocalPath(message.localKey, file.absolutePath)
                // The returned url is saved on the local message, which lets resend skip a second
                // upload.
                container.media.uploadImageFile(file).also { chat.setMediaUrl(message.localKey, it) }
            }
            "video" -> {
                val file = if (message.localPath.startsWith("content://")) {
                    withContext(Dispatchers.IO) {
                        VideoUtil.copyToCache(container.appContext, android.net.Uri.parse(message.localPath))
                    }
                } else {
                    File(message.localPath)
                }
                // A video file of zero length is treated the same as a missing one.
                if (!file.exists() || file.length() == 0L) throw IllegalStateException("原文件已失效，请重新发送")
                chat.setLocalPath(message.localKey, file.absolutePath)
                container.media.uploadVideo(file).also { chat.setMediaUrl(message.localKey, it) }
            }
            "voice" -> {
                // Voice paths are always used as plain file paths, with no copy and no
                // compression.
                val file = File(message.localPath)
                if (!file.exists()) throw IllegalStateException("原文件已失效，请重新发送")
                container.media.uploadVoice(file).also { chat.setMediaUrl(message.localKey, it) }
            }
            else -> "".also { chat.setMediaUrl(message.localKey, it) }
        }
    }
}
