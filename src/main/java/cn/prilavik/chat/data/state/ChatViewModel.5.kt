package cn.prilavik.chat.data.state

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.data.model.Sticker
import cn.prilavik.chat.util.MediaMeta
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    private val conversationId: Long = savedStateHandle["conversationId"] ?: 0L
    private val container = AppContainer.get()
    private val chat = container.chat

    private val _stickers = MutableStateFlow<List<Sticker>>(emptyList())
    private var stickersLoaded = false
    val stickers: StateFlow<List<Sticker>> = _stickers
    private val _stickerUploading = MutableStateFlow(false)

    /**
     * tryEmit never suspends. Toasts beyond 8 buffered for a slow collector are dropped.
     */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 8)

    // ===== 表情 =====

    fun uploadSticker(uri: Uri) {
        // Only one upload at a time. Extra calls are ignored until the finally block clears the
        // flag, which happens even on error or cancellation.
        if (_stickerUploading.value) return
        _stickerUploading.value = true
        viewModelScope.launch {
            try {
                val size = withContext(Dispatchers.IO) { MediaMeta.measureSticker(container.app, uri) }
                val url = container.media.uploadSticker(uri)
                val sticker = container.stickers.add(url, size?.width, size?.height)
                if (sticker != null) {
                    // The new sticker goes to the front, and any entry with the same id is dropped
                    // so it is not listed twice.
                    _stickers.update { listOf(sticker) + it.filter { old -> old.id != sticker.id } }
                } else {
                    // With no sticker returned, the whole list is reloaded instead.
                    _stickers.value = container.stickers.list()
                }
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
                // The entry leaves the list only after remove succeeds. On failure the list is
                // unchanged.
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
        if (url.isEmpty()) return
        val clientMsgId = UUID.randomUUID().toString()
        // The size is only sent when both sides are positive.
        val size = if (sticker.width > 0 && sticker.height > 0) {
            MediaMeta.Size(sticker.width, sticker.height)
        } else {
            null
        }
        val content = MediaMeta.encode(url, size, stick = true)
        val local = Message(
            localKey = "c:$clientMsgId",
            conversationId = conversationId,
            senderId = me.id,
            senderNickname = me.displayName,
            senderAvatar = me.avatar,
            type = "image",
            content = content,
            mediaUrl = url,
            clientMsgId = clientMsgId,
            sendTime = System.currentTimeMillis(),
            sendStatus = SendStatus.SENDING
        )
        viewModelScope.launch {
            // The local copy is saved as SENDING before the network call, so a failure can mark
            // that same row FAILED by its localKey.
            chat.saveLocal(local)
            try {
                val sent = chat.sendMessage(
                    conversationId = conversationId,
                    type = "image",
                    content = content,
                    mediaUrl = url,
                    clientMsgId = clientMsgId
                )
                chat.saveServer(sent)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                chat.setLocalStatus(local.localKey, SendStatus.FAILED)
                notifyFriendRelationship(e)
                _toast.tryEmit(e.message ?: "表情发送失败")
            }
        }
    }

}
