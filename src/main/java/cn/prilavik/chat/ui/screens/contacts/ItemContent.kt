/*
 * Draws the friend at a given index as a FriendRow whose click pushes Route.UserProfile with that
 * friend's user id.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

class ItemContent(
    private val items: List<Friend>,
    private val nav: Navigator
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val f = items[index]
        val navigator = nav

        FriendRow(f) { navigator.push(Route.UserProfile(f.user.id)) }
    }
}
