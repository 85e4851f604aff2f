package cn.prilavik.chat.data.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.data.repo.ChatRepository
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class ChatViewModel(
  private val container: AppContainer,
  private val conversationId: Long,
) : ViewModel() {

  private val chat = container.chat
  /**
   * One buffer slot lets tryEmit succeed without suspending; further toasts are dropped while it
   * is full.
   */
  private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)

  fun sendVoice(file: File, duration: Int) {
    // Without a signed-in user nothing is saved or sent.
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
      // Saved before delivery so the message stays listed even if sending fails.
      chat.saveLocal(local)
      deliver(local)
    }
  }

  fun resend(message: Message) {
    viewModelScope.launch {
      // Prefer the stored copy; only messages that failed are sent again.
      val current = chat.messageByKey(message.localKey) ?: message
      if (current.status != SendStatus.FAILED) return@launch
      // Set SENDING before any network work; every exception below puts it back to FAILED.
      chat.setLocalStatus(message.localKey, SendStatus.SENDING)
      try {
        val url =
          when {
            current.type == "text" -> ""
            // Reuse an existing upload so a retry does not upload the file again.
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
        )
          .let { chat.saveServer(it) }
      } catch (e: CancellationException) {
        // Rethrow cancellation so a cancelled scope ends the coroutine instead of marking the
        // message FAILED.
        throw e
      } catch (e: Exception) {
        chat.setLocalStatus(message.localKey, SendStatus.FAILED)
        notifyFriendRelationship(e)
        _toast.tryEmit(e.message ?: "发送失败")
      }
    }
  }

}
