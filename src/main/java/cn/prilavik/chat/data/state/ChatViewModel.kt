package cn.prilavik.chat.data.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ActiveMeeting
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Group
import cn.prilavik.chat.data.model.GroupMentionCandidates
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.Sticker
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.repo.ChatRepository
import java.util.concurrent.CancellationException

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

class ChatViewModel(
    private val conversationId: Long,
    private val container: AppContainer
) : ViewModel() {

    private val chat: ChatRepository = container.chat

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for 5 s after the last collector
     * leaves, so a configuration change does not restart it.
     */
    val messages: StateFlow<List<Message>> = chat.messagesFlow(conversationId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Stays null until the shared conversation list contains this id, and becomes null again if
     * the id leaves the list.
     */
    val conversation: StateFlow<Conversation?> =
        container.appState.conversations
            .map { list -> list.find { it.id == conversationId } }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                null
            )

    private val _ui = MutableStateFlow(ChatUiState())
    val ui: StateFlow<ChatUiState> = _ui.asStateFlow()

    private val _pinned = MutableStateFlow<List<Message>>(emptyList())
    val pinned: StateFlow<List<Message>> = _pinned.asStateFlow()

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
    private var mentionLoaded = false

    /** 全员禁言是否开启 */
    private val _groupAllMuted = MutableStateFlow(false)
    val groupAllMuted: StateFlow<Boolean> = _groupAllMuted.asStateFlow()

    /** 我在群内的角色 */
    private val _groupMyRole = MutableStateFlow("")
    val groupMyRole: StateFlow<String> = _groupMyRole.asStateFlow()

    /** 我个人被禁言到的毫秒时间戳（0=未禁言） */
    private val _selfMutedUntil = MutableStateFlow(0L)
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
    private val _uploadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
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
    private var stickersLoaded = false

    /** 一次性提示消息 */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val toast = _toast.asSharedFlow()

    /** 已保存的列表首个可见项下标 */
    val initialScrollIndex get() = scrollIndex

    /** 已保存的列表首个可见项偏移 */
    val initialScrollOffset get() = scrollOffset

    /** 是否保存过滚动位置 */
    val hasSavedScroll get() = scrollSaved

    private var scrollIndex: Int = 0
    private var scrollOffset: Int = 0
    /**
     * Kept apart from index and offset so a saved position of (0, 0) can be told from no saved
     * position at all.
     */
    private var scrollSaved = false

    /** 保存当前滚动位置，返回时恢复 */
    fun saveScrollPosition(index: Int, offset: Int) {
        scrollIndex = index
        scrollOffset = offset
        scrollSaved = true
    }

    init {
        // 启动时把卡在"发送中"的消息置为失败
        viewModelScope.launch { chat.failStaleSending(conversationId) }
        open()
        // 加载置顶消息
        loadPins()
        // 订阅应用事件
        viewModelScope.launch {
            // Only read receipts for this conversation from someone other than the current user
            // trigger a local update.
            container.appState.events.collect { e ->
                when (e) {
                    is WsEvent.ChatReadEvent ->
                        if (e.conversationId == conversationId && e.readerId != Session.userId) chat.markRead(conversationId, Session.userId)
                    is WsEvent.ChatMessageEvent ->
                        // 本会话收到对方新消息时标记已读
                        if (e.message.conversationId == conversationId && e.message.senderId != Session.userId) markRead()
                    else -> {}
                }
            }
        }
    }

    private var detailLoading = false

    /** 上次拉取消息的时间 */
    private var lastFetchAt = 0L

    private fun open() {
        // Stamped before the coroutine starts, so it records when the request began, not when it
        // finished.
        lastFetchAt = System.currentTimeMillis()
        viewModelScope.launch {
            // 先加载会话详情与群信息
            loadConversationDetail()
            // Runs in sequence in the same coroutine, so a slow detail or group load delays the
            // message fetch.
            refreshGroupMeta()
            try {
                val p = chat.fetchMessages(conversationId, null)
                _ui.update { it.copy(isLoading = false, error = null, hasMore = p.hasMore) }
                // Marked read only after a successful fetch; on failure nothing is marked.
                markRead()
            } catch (e: Exception) {
                // Cancellation must propagate; without this rethrow, clearing the ViewModel would
                // be shown as a load error.
                if (e is CancellationException) throw e
                // 失败时显示错误信息，不清空已缓存气泡
                _ui.update { it.copy(
                    isLoading = false,
                    error = e.message ?: "加载失败，请稍后重试"
                ) }
            }
        }
    }

    /** 本地没有该会话时加载会话详情 */
    fun ensureConversationLoaded() {
        viewModelScope.launch {
            // Skipped when the repository already has the conversation; it may still overlap the
            // load started by open().
            if (chat.conversation(conversationId) == null) loadConversationDetail()
        }
    }

}
