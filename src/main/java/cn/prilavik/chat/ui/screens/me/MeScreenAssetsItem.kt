/*
 * Renders the assets card as a lazy-list item; each of its four callbacks pushes one route onto
 * the navigator.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class MeScreenAssetsItem(private val nav: Navigator) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Reveal(2) {
            MeAssetsCard(
                onWallet = { nav.push(Route.Wallet) },
                onPrettyId = { nav.push(Route.PrettyIdShop()) },
                onVip = { nav.push(Route.VipShop) },
                onFavorites = { nav.push(Route.Favorites) },
            )
        }
    }
}
