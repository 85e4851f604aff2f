/*
 * No-argument callback that passes the held action-message and text-selection states to
 * dismissMessageAction each time it is invoked.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange

import cn.prilavik.chat.data.model.Message

internal class DismissMessageAction(
    private val actionMessage: MutableState<Message?>,
    private val messageSelection: MutableState<TextRange?>
) : () -> Unit {
    override fun invoke() = dismissMessageAction(actionMessage,
        messageSelection
    )
}
