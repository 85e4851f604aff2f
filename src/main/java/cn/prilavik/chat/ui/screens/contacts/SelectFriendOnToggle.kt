/*
 * Handles a checkbox change with the same toggle as the row click. The isChecked argument is
 * ignored, so the captured checked value decides whether the id is removed or added.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.Friend

/** 勾选变化：按当前选中状态切换，忽略传入值 */
private class SelectFriendOnToggle(
    val checked: Boolean,
    val friend: Friend,
    val selected: MutableState<Set<Long>>
) : Function1<Boolean, Unit> {
    override fun invoke(isChecked: Boolean) {
        selected.value = if (checked) selected.value - friend.user.id else selected.value + friend.user.id
    }
}
