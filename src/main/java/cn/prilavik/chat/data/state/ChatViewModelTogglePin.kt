/*
 * Flips a message's pin through chat, shows a toast and reloads pins, or shows the error's message
 * when the call fails.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.model.Message
import java.util.concurrent.CancellationException

suspend fun ChatViewModel.togglePin(pinnedNow: Boolean, message: Message) {
    try {
        if (pinnedNow) chat.unpinMessage(message.id) else chat.pinMessage(message.id)
        _toast.emit(if (pinnedNow) "已取消置顶" else "已置顶")
        loadPins()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failure toast.
        throw e
    } catch (e: Exception) {
        _toast.emit(e.message ?: "操作失败")
    }
}
