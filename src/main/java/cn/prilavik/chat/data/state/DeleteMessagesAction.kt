/*
 * Deletes each message separately, counting successes and keeping the last error, then reloads
 * pins and conversations and shows one summary toast.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.model.Message
import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.deleteMessagesAction(messages: List<Message>) {
    var ok = 0
    var lastErr: Exception? = null
    messages.forEach { m ->
        try {
            chat.deleteMessage(m)
            ok++
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastErr = e
        }
    }
    loadPins()
    // A failed refresh must not keep the summary toast from showing
    runCatching { container.appState.refreshConversations() }
    // An empty list takes the first branch and reports zero deleted; 2 of 5 gives the partial
    // text.
    val summary = when {
        ok == messages.size -> "已删除 $ok 条"
        ok > 0 -> "已删除 $ok 条，部分失败"
        else -> lastErr?.message ?: "删除失败"
    }
    _toast.emit(summary)
}
