/*
 * Sends images one at a time, in list order, because each step awaits before the next uri starts.
 * For each image it first saves a local SENDING row that shows the picture from its uri, then
 * compresses and measures it on the IO dispatcher and saves the row again with the compressed file
 * and its metadata. It then uploads the file, records the server URL on the row, sends the message
 * with the bare UUID as clientId, and stores the server's reply. Any failure other than
 * cancellation marks that row FAILED, passes the error to notifyFriendRelationship and emits a
 * toast, then moves on to the next image.
 */
package cn.prilavik.chat.data.state

import android.net.Uri
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.util.MediaMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * 图片消息（可为贴纸）。支持一次发送多张，首张可带文字。
 * 先以本地 uri 即时显示，后台处理并上传文件后再发送；失败时标记为发送失败并提示。
 */
internal suspend fun ChatViewModel.sendImages(uris: List<Uri>, text: String, me: User, sticker: Boolean) {
    uris.forEachIndexed { index, uri ->
        val caption = if (index == 0) text else ""
        val localKey = UUID.randomUUID().toString()
        // The local row key carries the "c:" prefix, while the bare UUID goes out as clientId.
        val localImageKey = "c:$localKey"
        var msg = Message(
            localKey = localImageKey,
            conversationId = conversationId,
            senderId = me.id,
            senderName = me.displayName,
            senderAvatar = me.avatar,
            type = "image",
            clientId = localKey,
            createdAt = System.currentTimeMillis(),
            status = SendStatus.SENDING,
            localPath = uri.toString(),
        )
        // Saving before any IO work lets the row appear at once, with the original uri as its
        // path.
        chat.saveLocal(msg)
        try {
            val file = withContext(Dispatchers.IO) { compressImageToSend(uri) }
            val size = withContext(Dispatchers.IO) { imageSizeOf(file) }
            // The first encode has an empty URL because nothing is uploaded yet, so this content
            // holds only the size, caption and sticker flag.
            msg = msg.copy(
                content = MediaMeta.encode("", size, caption, sticker),
                localPath = file.absolutePath,
            )
            chat.saveLocal(msg)
            val serverUrl = container.media.uploadImageFile(file)
            chat.setMediaUrl(msg.localKey, serverUrl)
            chat.sendMessage(
                conversationId,
                "image",
                MediaMeta.encode(serverUrl, size, caption, sticker),
                serverUrl,
                clientId = localKey,
            ).also { chat.saveServer(it) }
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the coroutine stops the loop instead of marking the row
            // failed.
            throw ce
        } catch (e: Exception) {
            // msg.localKey stays the same "c:" key whichever step threw, so the row saved earlier
            // is the one marked.
            chat.setLocalStatus(msg.localKey, SendStatus.FAILED)
            notifyFriendRelationship(e)
            _toast.tryEmit(e.message ?: "图片发送失败")
        }
    }
}
