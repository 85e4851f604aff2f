/*
 * Opens a user's profile when invoked, by pushing a route that holds only that user's id onto the
 * navigator.
 */
package cn.prilavik.chat.ui.screens.discover

import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

/** User-row click handler. */
internal class UserProfileClick(private val nav: Navigator, private val user: User) : () -> Unit {
    override fun invoke() {
        nav.push(Route.UserProfile(user.id))
    }
}
