/*
 * Captures a fixed set of message-row arguments and exposes them as a two-argument function that,
 * once given a Composer and an Int, hands everything to messageItemB. The constructor fixes the
 * arguments for the instance's lifetime. Each invoke forwards them positionally in declared order,
 * followed by the two call arguments. When messageItemB's parameters change, both the constructor
 * and the forwarding order in invoke have to change with it.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import cn.prilavik.chat.data.model.Message

/** 将捕获的参数连同 Composer 一并转交给 messageItemB */
internal class MessageItemLambdaB(
    private val message: Message,
    private val isMine: Boolean,
    private val isSelected: Boolean,
    private val senderName: String,
    private val content: String,
    private val showAvatar: Boolean,
    private val showTime: Boolean,
    private val selection: TextRange,
    private val onSelectionChange: (TextRange) -> Unit,
    private val onLongPress: (PressPosition) -> Unit,
    private val selectable: Boolean,
    private val modifier: Modifier,
    private val progress: Float?,
    private val hint: String?,
    private val highlighted: Boolean,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onEvent1: (Boolean) -> Unit,
    private val onEvent2: (Boolean) -> Unit,
    private val onEvent3: (Boolean) -> Unit,
    private val onEvent4: (Boolean) -> Unit,
    private val onEvent5: (Boolean) -> Unit,
    private val onEvent6: (Boolean) -> Unit,
    private val onEvent7: (PressPosition) -> Unit,
    private val onEvent8: (Boolean) -> Unit,
    private val onEvent9: (Boolean) -> Unit,
    private val slot: @Composable () -> Unit,
    private val startIndex: Int,
    private val endIndex: Int,
    private val minLines: Int,
    private val maxLines: Int,
    private val paddingStart: Int,
    private val paddingEnd: Int,
) : Function2<Any?, Any?, Any?> {
    // The untyped arguments are cast: p1 to a nullable Composer, p2 to Int. A null or non-Int p2
    // fails with a cast exception, and the return value is messageItemB's result typed as Any?.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Many neighbouring parameters share a type: the seven () -> Unit actions, the (Boolean)
        // -> Unit events and the Int indices, lines and paddings. A misordered pair therefore
        // compiles silently and wires the wrong behaviour.
        return messageItemB(
        message,
        isMine,
        isSelected,
        senderName,
        content,
        showAvatar,
        showTime,
        selection,
        onSelectionChange,
        onLongPress,
        selectable,
        modifier,
        progress,
        hint,
        highlighted,
        onAction1,
        onAction2,
        onAction3,
        onAction4,
        onAction5,
        onAction6,
        onAction7,
        onEvent1,
        onEvent2,
        onEvent3,
        onEvent4,
        onEvent5,
        onEvent6,
        onEvent7,
        onEvent8,
        onEvent9,
        slot,
        startIndex,
        endIndex,
        minLines,
        maxLines,
        paddingStart,
        paddingEnd,
            p1 as Composer?,
            p2 as Int,
        )
    }
}
