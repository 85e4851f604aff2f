/*
 * Videos are handled one at a time. Each gets a SENDING placeholder whose localKey is "c:" plus a
 * fresh request id, and that same key is used to update the row as the copied path, metadata and
 * uploaded URL become known. The key also indexes the shared _uploadProgress map, and its entry is
 * removed on every exit path.
 */
package cn.prilavik.chat.data.state

import android.net.Uri
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.SendStatus
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.util.MediaMeta
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** 逐条发送视频：先本地保存，再拷贝、上传并发送消息；失败时标记为发送失败并提示。 */
internal suspend fun ChatViewModel.sendVideos(uris: List<Uri>, me: User) {
    for (uri in uris) {
        // The request id is both the placeholder's clientId and the id passed to sendMessage.
        val requestId = UUID.randomUUID().toString()
        val msg = Message(
            localKey = "c:$requestId",
            conversationId = conversationId,
            senderId = me.id,
            senderName = me.displayName,
            senderAvatar = me.avatar,
            type = "video",
            clientId = requestId,
            createdAt = System.currentTimeMillis(),
            status = SendStatus.SENDING,
            localPath = uri.toString(),
        )
        // Saved before any IO, so a later failure can only mark this existing row.
        chat.saveLocal(msg)
        try {
            val file = withContext(Dispatchers.IO) { sendVideosFile(this@sendVideos, uri, msg) }
            chat.setLocalPath(msg.localKey, file.absolutePath)
            val duration = withContext(Dispatchers.IO) {
                // Negative durations are clamped to zero.
                sendVideosDuration(file).coerceAtLeast(0)
            }
            val size = withContext(Dispatchers.IO) { sendVideosSize(file) }
            val preview = msg.copy(
                content = MediaMeta.encode("", size),
                duration = duration,
                localPath = file.absolutePath,
            )
            chat.saveLocal(preview)
            // Progress moves in fixed steps: 0.65 after local preparation, 0.92 after upload.
            _uploadProgress.update { p -> p + (msg.localKey to 0.65f) }

            val url = container.media.uploadVideo(file)
            chat.setMediaUrl(msg.localKey, url)
            _uploadProgress.update { p -> p + (msg.localKey to 0.92f) }

            val sent = chat.sendMessage(
                conversationId,
                "video",
                MediaMeta.encode(url, size),
                url,
                duration,
                requestId,
            )
            chat.saveServer(sent)
            _uploadProgress.update { p -> p - msg.localKey }
        } catch (e: CancellationException) {
            _uploadProgress.update { p -> p - msg.localKey }
            // Cancellation leaves the row SENDING, is rethrown and stops the loop for the
            // remaining uris.
            throw e
        } catch (e: Exception) {
            // Any other error fails only this video, and the loop continues with the next uri.
            chat.setLocalStatus(msg.localKey, SendStatus.FAILED)
            _uploadProgress.update { p -> p - msg.localKey }
            notifyFriendRelationship(e)
            _toast.tryEmit(e.message ?: "视频发送失败")
        }
    }
}
