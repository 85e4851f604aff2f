package cn.prilavik.chat.data.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupMentionCandidates
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.repo.ChatRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ChatViewModel(
    private val conversationId: Long,
    private val container: AppContainer,
) : ViewModel() {

    private val chat: ChatRepository = container.chatRepository

    /**
     * Buffer room lets tryEmit succeed from non-suspending callers. Toasts emitted with no
     * collector are dropped.
     */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 16)

    val conversation: StateFlow<Conversation?> = chat.observeConversation(conversationId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _pinned = MutableStateFlow<List<Message>>(emptyList())

    private val _mentionCandidates = MutableStateFlow(GroupMentionCandidates())
    val mentionCandidates: StateFlow<GroupMentionCandidates> = _mentionCandidates.asStateFlow()

    private val _mentionLoading = MutableStateFlow(false)

    private var mentionLoaded = false

    fun unpinAllPins() {
        // Only messages that already have a server id can be unpinned
        val pinsSnapshot = _pinned.value.filter { it.id > 0L }
        if (pinsSnapshot.isEmpty()) return
        viewModelScope.launch {
            pinsSnapshot.forEach { chat.unpinMessage(it) }
            loadPins()
        }
    }

    /** Loads group members for @ mention autocomplete. */
    fun loadMentionCandidates(force: Boolean = false) {
        // Unless forced, skip when candidates are already loaded or a load is in flight. A forced
        // call bypasses both checks.
        if (!force && (mentionLoaded || _mentionLoading.value)) return
        _mentionLoading.value = true
        viewModelScope.launch {
            try {
                // The state flow starts as null and only fills while collected, so fall back to a
                // direct lookup.
                val conv = conversation.value ?: chat.conversation(conversationId)
                if (conv == null || !conv.isGroup) {
                    _mentionLoading.value = false
                    return@launch
                }
                val groupId = conv.groupId ?: run {
                    _mentionLoading.value = false
                    return@launch
                }
                _mentionCandidates.value = chat.mentionCandidates(groupId)
                mentionLoaded = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Left unloaded so the next non-forced call retries.
                mentionLoaded = false
            } finally {
                _mentionLoading.value = false
            }
        }
    }

    fun recall(message: Message) {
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
                // A failed list refresh must not turn a successful recall into the failure toast.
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
        if (message.id <= 0L) {
            _toast.tryEmit("消息发送成功后才能置顶")
            return
        }
        viewModelScope.launch {
            if (pinnedNow) chat.unpinMessage(message) else chat.pinMessage(message)
            loadPins()
        }
    }

}
