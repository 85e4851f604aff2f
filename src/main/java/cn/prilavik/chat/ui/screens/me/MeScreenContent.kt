/*
 * Builds the scrolling "Me" tab as one LazyColumn that fills its Box, with fixed-key items in this
 * order: hero, VIP banner, a gap, then header-and-card pairs for assets, account and more. Most
 * cards come from factory functions whose result is called at once with the item scope. The more
 * card is built inline; its callbacks push routes, set showAccountSwitchState for the caller to
 * react to, or launch a theme-mode write on the given scope.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.MeCategoryKind
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** "我的" 根容器：hero/VIP 横幅、资产、账号、更多设置 */
@Composable
internal fun BoxScope.MeScreenContent(
    listState: LazyListState,
    userState: State<User?>,
    navigator: Navigator,
    themeModeState: State<String>,
    scope: CoroutineScope,
    container: AppContainer,
    configState: MutableState<PublicConfig?>,
    showAccountSwitchState: MutableState<Boolean>,
) {
    // The 88.dp bottom padding leaves empty space after the last card, so it can scroll clear of
    // the bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 88.dp),
    ) {
        // MeScreenHeroItem returns a function taking the item scope; the trailing (this) calls it
        // with this item's LazyItemScope.
        item(key = "me-hero") { MeScreenHeroItem(navigator, userState)(this) }
        item(key = "me-vip") { MeScreenVipItem(navigator, userState, configState)(this) }
        // Keys must stay unique across the list, because LazyColumn throws on duplicate keys.
        item(key = "me-assets-gap") { Spacer(Modifier.height(14.dp)) }
        // Each card's heading opens that card's category page (Route.MeCategory), which lists it in full.
        item(key = "me-assets-head") { MeSectionHeader(MeCategoryKind.ASSETS, navigator) }
        item(key = "me-assets") { MeScreenAssetsItem(navigator)(this) }
        item(key = "me-account-head") { MeSectionHeader(MeCategoryKind.ACCOUNT, navigator) }
        item(key = "me-account") { MeScreenAccountItem(navigator)(this) }
        item(key = "me-more-head") { MeSectionHeader(MeCategoryKind.MORE, navigator) }
        item(key = "me-more") {
            Reveal(id = 4) {
                // themeMode reads the state during composition, so the card updates when the
                // stored mode changes. The change callback only launches the session write and
                // does not set the state itself.
                MeMoreCard(
                    onHelpFeedback = { navigator.push(Route.HelpFeedback) },
                    onAccountSwitch = { showAccountSwitchState.value = true },
                    themeMode = themeModeState.value,
                    onThemeModeChange = { mode ->
                        scope.launch { container.session.setThemeMode(mode) }
                    },
                    onSettings = { navigator.push(Route.Settings()) },
                )
            }
        }
    }
}
