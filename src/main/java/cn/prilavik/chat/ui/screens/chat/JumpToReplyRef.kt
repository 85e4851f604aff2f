/*
 * Wraps jumpToReply as a (ReplyTo) -> Unit so it can be handed around as one object. Each call
 * forwards the captured rows, scope, snackbar, list state and highlight state along with the
 * reply.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.ReplyTo

import kotlinx.coroutines.CoroutineScope

// 滚到被引用的原消息
internal class JumpToReplyRef(
    private val rows: List<DisplayRow>,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val listState: LazyListState,
    private val highlightKeyState: MutableState<String?>,
) : (ReplyTo) -> Unit {
    override fun invoke(reply: ReplyTo) = jumpToReply(rows, scope, snack, listState, highlightKeyState, reply)
}
