/*
 * Renders the VIP card at Reveal index 1 from the current user and public config, pushing VipShop
 * on tap.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class MeScreenVipItem(
    private val nav: Navigator,
    private val userDelegate: State<User?>,
    private val configDelegate: MutableState<PublicConfig?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Reveal(1) {
            val user by userDelegate
            // Config is held as a MutableState but only read here; both it and the user may be
            // null and reach MeVipCard unchanged.
            val config by configDelegate
            MeVipCard(user = user, config = config, onTap = { nav.push(Route.VipShop) })
        }
    }
}
