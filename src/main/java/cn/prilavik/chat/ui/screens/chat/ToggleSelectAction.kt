/*
 * Boolean callback that calls toggleSelect with the shared selected-key list and this message's
 * local key. The Boolean it receives is ignored, so every call toggles regardless of its value.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.prilavik.chat.data.model.Message

internal class ToggleSelectAction(
    private val message: Message,
    private val selectedKeys: SnapshotStateList<String>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        toggleSelect(selectedKeys, message.localKey)
    }
}
