/*
 * Opens the profile of the other party in a friend request. On the received tab (0) that is the
 * sender, and on any other tab it is the recipient.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.runtime.MutableIntState
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class OpenUserProfileAction(
    private val request: FriendRequest,
    private val nav: Navigator,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val user: User = if (tab.intValue == 0) request.fromUser else request.toUser
        // A user id of zero or less is skipped, so no profile route is pushed for it.
        if (user.id > 0L) nav.push(Route.UserProfile(user.id))
    }
}
