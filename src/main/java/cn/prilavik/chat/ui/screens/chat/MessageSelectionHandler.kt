/*
 * Adapts the selection-change callback so each new TextRange is handed, together with the shared
 * nullable selection state, to setMessageSelection.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange

internal class MessageSelectionHandler(
    private val messageSelection: MutableState<TextRange?>,
) : (TextRange) -> Unit {
    override fun invoke(range: TextRange) {
        setMessageSelection(messageSelection, range)
    }
}
