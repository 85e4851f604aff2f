/*
 * Opens the profile of the moment's author unless that author is the signed-in user.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.State

import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class OpenUserProfileAction(
  private val moment: Moment,
  private val nav: Navigator,
  private val me: State<User?>,
) : () -> Unit {
  override fun invoke() {
    // Reading me.value once keeps the null check and the id comparison on one snapshot; with no
    // user known, the profile always opens.
    val currentUser = me.value
    if (currentUser == null || moment.user.id != currentUser.id) {
      nav.push(Route.UserProfile(moment.user.id))
    }
  }
}
