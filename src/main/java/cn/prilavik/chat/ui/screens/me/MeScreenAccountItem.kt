/*
 * Renders the account card as a lazy-list item; its two callbacks push EditProfile or
 * PermissionsPrivacy onto the navigator.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class MeScreenAccountItem(private val nav: Navigator) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Index 3 follows the hero (0), VIP (1) and assets (2) items.
        Reveal(3) {
            MeAccountCard(
                onEdit = { nav.push(Route.EditProfile) },
                onPrivacy = { nav.push(Route.PermissionsPrivacy) },
            )
        }
    }
}
