/*
 * Renders the profile hero at Reveal index 0, showing the current user and pushing MyQr when the
 * QR action fires.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class MeScreenHeroItem(
    private val nav: Navigator,
    private val userDelegate: State<User?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Reveal(0) {
            // The user State is read inside the Reveal content and may be null.
            val user by userDelegate
            MeHero(user = user, onShowQr = { nav.push(Route.MyQr) })
        }
    }
}
