/*
 * Click handler that passes the friend's user id to onToggle.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.Friend

class ToggleMemberClick(
    private val onToggle: (Long) -> Unit,
    private val friend: Friend
) : () -> Unit {

    override fun invoke() {
        onToggle(friend.user.id)
    }
}
