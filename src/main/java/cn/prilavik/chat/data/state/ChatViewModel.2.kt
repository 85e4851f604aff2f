package cn.prilavik.chat.data.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.repo.ChatRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    internal val conversationId: Long,
    internal val container: AppContainer,
) : ViewModel() {

    private val chat: ChatRepository = container.chat

    private val _ui = MutableStateFlow(ChatUiState())
    private val _pinned = MutableStateFlow<List<Message>>(emptyList())
    private val _members = MutableStateFlow<List<User>>(emptyList())
    // 群成员群昵称：userId → 群名片
    private val _memberGroupNicknames = MutableStateFlow<Map<Long, String>>(emptyMap())
    // 群成员列表是否对当前用户隐藏
    private val _membersHidden = MutableStateFlow(false)
    /**
     * With no replay, a toast emitted while nothing collects is lost. The buffer of 16 lets
     * tryEmit succeed without suspending.
     */
    internal val _toast = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 16)

    // 拉群详情去重：当前是否在飞 / 最新一页消息最近一次拉取时间戳
    private var detailLoading = false
    private var lastFetchAt = 0L

    private suspend fun loadConversationDetail() {
        // A call made while a fetch is in flight is dropped rather than queued. The finally block
        // clears the flag even when the fetch fails.
        if (detailLoading) return
        detailLoading = true
        try {
            // On failure, the previous members, nicknames and hidden flag are kept.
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
        viewModelScope.launch { refreshGroupMeta() }
    }

    /**
     * 静默拉取最新一页消息作兜底，3s 防抖。
     * 拉到后若本会话正处于前台可见态，顺手 markRead——不可见时不自动已读。
     */
    fun refreshLatest() {
        val now = System.currentTimeMillis()
        if (now - lastFetchAt < 3_000) return
        // The timestamp is set before the request starts, so a failed fetch still blocks retries
        // for 3s. For example, calls at 10_000 and 12_500 ms leave one request; a call at 13_000
        // fetches again.
        lastFetchAt = now
        viewModelScope.launch {
            try {
                val page = chat.fetchMessages(conversationId, beforeId = null) // beforeId=null：最新一页
                // This also clears an earlier error state after a silent success.
                _ui.update { it.copy(loading = false, error = null, hasMore = page.hasMore) }
                if (isVisibleToUser()) markRead()
            } catch (c: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not swallowed by the generic catch
                // below.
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
        if (!appState.foreground) return false
        val cur = appState.currentConversationId.value
        return cur != null && cur == conversationId
    }

    /** 失败重试：重置加载态后重新打开会话。 */
    fun retryLoad() {
        _ui.update { it.copy(loading = true, error = null) }
        open()
    }

    /**
     * 上滑 / 点「加载更多」续拉更早一页。fire-and-forget——结果写回 [ui] 交 UI observe。
     * loading / loadingMore 时短路，hasMore=false 时也不发请求。
     */
    fun loadMore() {
        val cur = _ui.value
        if (cur.loading || cur.loadingMore || !cur.hasMore) return
        viewModelScope.launch {
            _ui.update { it.copy(loadingMore = true) }
            try {
                val oldest = chat.oldestServerId(conversationId) // null：本地没有消息
                if (oldest != null) {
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
                // This runs on success, failure and cancellation, so loadingMore never stays stuck
                // at true.
                _ui.update { it.copy(loadingMore = false) }
            }
        }
    }

    fun markRead() {
        viewModelScope.launch {
            val max = chat.maxServerId(conversationId)
            chat.markRead(conversationId, max)
        }
    }

    fun loadPins() {
        viewModelScope.launch {
            // On failure, the previous pinned list is kept.
            runCatching { chat.pinnedMessages(conversationId) }.onSuccess { _pinned.value = it }
        }
    }

}
