/*
 * Unpins each target in turn, counting successes and keeping only the latest error, then reloads
 * pins once and emits a single summary toast.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.model.Message
import java.util.concurrent.CancellationException

/**
 * 对 targets 逐条调用 unpinMessage。
 * 失败项静默跳过，最终给一条聚合 toast。
 */
suspend fun ChatViewModel.unpinAllPins(targets: List<Message>) {
    var success = 0
    var lastError: Exception? = null
    for (m in targets) {
        try {
            chat.unpinMessage(m.id)
            success++
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastError = e
        }
    }
    // Runs even when every call failed, so partial successes still show.
    loadPins()
    _toast.emit(
        when {
            // An empty targets list also lands here, since 0 == 0.
            success == targets.size -> "已取消全部置顶"
            // For example, 2 of 3 succeeding gives the partial message with 2.
            success > 0 -> "已取消 $success 条置顶，部分失败"
            else -> lastError?.message ?: "取消置顶失败"
        }
    )
}
