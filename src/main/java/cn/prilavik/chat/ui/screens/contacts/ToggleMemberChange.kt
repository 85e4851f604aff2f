package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.Friend

class ToggleMemberChange(
    private val onToggle: (Long) -> Unit,
    private val friend: Friend
) : (Boolean) -> Unit {

    // The checked value is ignored; the member is simply toggled.
    override fun invoke(checked: Boolean) {
        // Same path as ToggleMemberClick, so tap and checkbox change toggle alike.
        onToggle(friend.user.id)
    }
}
