package cn.prilavik.chat.data.state

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.ReplyTo
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.data.model.Sticker
import cn.prilavik.chat.data.repo.ChatRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val container: AppContainer,
    private val conversationId: Long
) : ViewModel() {

    val messages: StateFlow<List<Message>> = container.messages[conversationId]

    private val chat: ChatRepository = container.chat

    private var stickersLoaded = false

    private val _stickers = MutableStateFlow<List<Sticker>>(emptyList())
    val stickers: StateFlow<List<Sticker>> = _stickers

    private val _stickersLoading = MutableStateFlow(false)

    // Toast-style one-off messages shown in the UI (errors, confirmations).
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 8)

    fun favorite(message: Message) {
        // Messages without a server id (id <= 0) are still being sent and
        // cannot be favorited yet.
        if (message.id <= 0L) {
            // tryEmit drops this toast if the eight-slot buffer is full.
            _toast.tryEmit("消息发送成功后才能收藏")
            return
        }
        viewModelScope.launch {
            try {
                chat.favoriteMessage(message.id)
                _toast.emit("已收藏")
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled scope, such as a cleared ViewModel, is not shown to
                // the user as a failure toast.
                throw e
            } catch (e: Exception) {
                _toast.emit(e.message ?: "收藏失败")
            }
        }
    }

    /** Bulk-delete [messages]. Does nothing for an empty list. */
    fun deleteMessages(messages: List<Message>) {
        if (messages.isEmpty()) return
        viewModelScope.launch(block = deleteMessagesBlock(messages))
    }

    /** Bulk-favorite the supplied messages. Only messages with a real server
     *  id (id > 0) can be favorited — temp messages get filtered out client-side;
     *  if none are left, a toast asks the user to wait. */
    fun favoriteMessages(messages: List<Message>) {
        val toSave = messages.filter { it.id > 0 }
        if (toSave.isEmpty()) {
            _toast.tryEmit("消息发送中，请稍后")
            return
        }
        viewModelScope.launch(block = favoriteMessagesBlock(toSave))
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
                chat.reportMessage(message.id, reason)
                _toast.emit("举报成功，我们会尽快处理")
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported as a failed report.
                throw e
            } catch (e: Exception) {
                _toast.emit(e.message ?: "举报失败")
            }
        }
    }

    /** Send a text message. It is saved to the local store in `sending`
     *  state first, then handed to [deliver]. */
    fun sendText(raw: String, replyTo: Message? = null) {
        // Whitespace-only input sends nothing.
        val content = raw.trim()
        if (content.isEmpty()) return
        // With no signed-in user, the message is dropped without a toast.
        val me = container.session.user ?: return
        // The same random UUID backs both clientId (with a "c:" prefix) and dedupKey.
        val clientId = UUID.randomUUID().toString()
        val temp = Message(
            id = 0L,
            clientId = "c:$clientId",
            conversationId = conversationId,
            senderId = me.id,
            senderName = me.displayName,
            senderAvatar = me.avatar,
            type = "text",
            content = content,
            dedupKey = clientId,
            timestamp = System.currentTimeMillis(),
            sendStatus = SendStatus.SENDING,
            replyTo = replyTo?.let {
                // The reply target's fields are copied as they are at send time.
                ReplyTo(
                    id = it.id,
                    senderId = it.senderId,
                    senderName = it.senderName,
                    type = it.type,
                    preview = it.preview
                )
            }
        )
        viewModelScope.launch {
            // The message is saved locally before delivery so it appears in sending state before
            // any network result.
            chat.saveLocal(temp)
            deliver(temp)
        }
    }

    /** Send an image referenced by a local content URI. */
    fun sendImage(uri: Uri, caption: String = "", sticker: Boolean = false) {
        sendImages(listOf(uri), caption, sticker)
    }

    /** Send several images with an optional caption, trimmed before use.
     *  Does nothing for an empty list or when no user is signed in. */
    fun sendImages(uris: List<Uri>, caption: String = "", sticker: Boolean = false) {
        if (uris.isEmpty()) return
        val me = container.session.user ?: return
        val captionText = caption.trim()
        viewModelScope.launch(block = sendImagesBlock(uris, captionText, me, sticker))
    }

    // ---- Stickers (表情包) ------------------------------------------------

    /**
     * Lazy-load the sticker catalogue. Repeat calls are no-ops while a load
     * is running, and once loaded unless [force] is true.
     */
    fun loadStickers(force: Boolean = false) {
        if (_stickersLoading.value) return
        if (stickersLoaded && !force) return
        // The flag is set before launching, so a second call made before the coroutine starts
        // already returns at the check above.
        _stickersLoading.value = true
        viewModelScope.launch {
            try {
                _stickers.value = container.stickers.list()
                // This is set only after a successful list, so a failed first load can be retried
                // without force.
                stickersLoaded = true
            } catch (e: CancellationException) {
                // Rethrown so that cancellation does not count as a load failure. The finally
                // block still clears the loading flag.
                throw e
            } catch (e: Exception) {
                // Only toast when nothing has been loaded yet; a failed
                // refresh keeps the previously loaded list silently.
                if (!stickersLoaded) {
                    _toast.tryEmit(e.message ?: "表情包加载失败")
                }
            } finally {
                // The flag is cleared on success, failure and cancellation alike; otherwise every
                // later load would be refused.
                _stickersLoading.value = false
            }
        }
    }

}
