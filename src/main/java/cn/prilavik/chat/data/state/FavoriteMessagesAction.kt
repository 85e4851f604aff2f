/*
 * Favorites messages one at a time, so a failure on one message does not stop the rest, and emits
 * one toast summarizing the count.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.model.Message
import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.favoriteMessagesAction(valid: List<Message>) {
    var ok = 0
    var lastErr: Exception? = null
    valid.forEach { m ->
        try {
            chat.favoriteMessage(m.id)
            ok++
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastErr = e
        }
    }
    // When every call fails, the last error's message is shown if it has one.
    val summary = when {
        ok == valid.size -> "已收藏 $ok 条"
        ok > 0 -> "已收藏 $ok 条，部分失败"
        else -> lastErr?.message ?: "收藏失败"
    }
    _toast.emit(summary)
}
