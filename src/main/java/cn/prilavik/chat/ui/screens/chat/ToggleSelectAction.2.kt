/*
 * Private callback that toggles the bound message's local key in the shared selected-keys list
 * through toggleSelect.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.prilavik.chat.data.model.Message

private class ToggleSelectAction(
    private val message: Message,
    private val selectedKeys: SnapshotStateList<String>
) : () -> Unit {
    override fun invoke() = toggleSelect(selectedKeys, message.localKey)
}
