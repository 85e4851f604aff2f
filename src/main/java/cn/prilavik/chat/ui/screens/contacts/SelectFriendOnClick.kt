/*
 * Handles a row click. It removes the friend's id from the selected set if checked was true when
 * the handler was built, otherwise adds it, and assigns a new set.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.Friend

/** 行点击：切换该好友的选中状态 */
private class SelectFriendOnClick(
    val checked: Boolean,
    val friend: Friend,
    val selected: MutableState<Set<Long>>
) : Function0<Unit> {
    override fun invoke() {
        selected.value = if (checked) selected.value - friend.user.id else selected.value + friend.user.id
    }
}
