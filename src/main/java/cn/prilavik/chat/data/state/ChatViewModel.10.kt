package cn.prilavik.chat.data.state

import android.app.Application
import androidx.lifecycle.ViewModel
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.repo.ChatRepository
import cn.prilavik.chat.util.ImageUtil
import cn.prilavik.chat.util.MediaMeta
import cn.prilavik.chat.util.VideoUtil
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatViewModel(app: Application) : ViewModel() {

    private val container = AppContainer.init(app)
    private val chat: ChatRepository = container.chat

    /** 统一包装红包/转账/礼物的数据操作：成功返回 Ok，失败返回带中文提示的 Fail */
    private suspend fun <T> moneyOperation(block: suspend () -> T): MoneyOutcome<T> = try {
        MoneyOutcome.Ok(block())
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of being turned into a
        // Fail result.
        throw e
    } catch (e: Exception) {
        notifyFriendRelationship(e)
        // Errors that are not ApiException carry an empty code.
        MoneyOutcome.Fail(moneyMessage(e), (e as? ApiException)?.code.orEmpty())
    }

    private fun moneyMessage(e: Exception): String {
        val code = (e as? ApiException)?.code.orEmpty()
        // Unknown codes fall back to the exception message, and to a generic hint when that is
        // null or blank.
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
        // Non-media messages keep their content unchanged.
        if (message.type != "image" && message.type != "video") return message.content
        // content 中没有尺寸信息时，用本地文件补算；失败则不带尺寸
        val orig = MediaMeta.parse(message.content) ?: runCatching {
            message.localPath.takeIf { it.isNotBlank() && File(it).exists() }?.let { lp ->
                val f = File(lp)
                if (message.type == "image") MediaMeta.imageSize(f) else MediaMeta.videoSize(f)
            }
        }.getOrNull()
        return MediaMeta.encode(
            mediaUrl,
            orig,
            MediaMeta.parseText(message.content),
            MediaMeta.isSticker(message.content)
        )
    }

    private suspend fun uploadLocal(message: Message): String {
        if (message.localPath.isBlank()) throw IllegalStateException("原文件已失效，请重新发送")
        return when (message.type) {
            "image" -> {
                val file = if (message.localPath.startsWith("content://")) {
                    // Compression and file copying run on the IO dispatcher to keep them off the
                    // caller's thread.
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
                chat.setLocalPath(message.localKey, file.absolutePath)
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
                // An empty cached copy counts as missing, so a zero-byte video is never uploaded.
                if (!file.exists() || file.length() == 0L) throw IllegalStateException("原文件已失效，请重新发送")
                // Saves the cache copy's path for the same reason as the image branch.
                chat.setLocalPath(message.localKey, file.absolutePath)
                container.media.uploadVideo(file).also { chat.setMediaUrl(message.localKey, it) }
            }
            "voice" -> {
                val file = File(message.localPath)
                if (!file.exists()) throw IllegalStateException("原文件已失效，请重新发送")
                container.media.uploadVoice(file).also { chat.setMediaUrl(message.localKey, it) }
            }
            else -> "".also { chat.setMediaUrl(message.localKey, it) }
        }
    }

}
