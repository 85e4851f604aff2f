/*
 * Picks the top-level screen for the selected main tab, giving each screen the shared container
 * and navigator.
 */
package cn.prilavik.chat.ui

import androidx.compose.runtime.Composable

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.MainTab
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.screens.contacts.ContactsScreen
import cn.prilavik.chat.ui.screens.discover.DiscoverScreen
import cn.prilavik.chat.ui.screens.home.HomeScreen
import cn.prilavik.chat.ui.screens.me.MeScreen

@Composable
internal fun MainFlowContent(
    route: Route,
    container: AppContainer,
    nav: Navigator,
) {
    // Only a Route.Tab may be passed here, because any other route makes this cast throw a
    // ClassCastException.
    val tab = (route as Route.Tab).tab
    when (tab) {
        MainTab.HOME -> HomeScreen(container, nav)
        MainTab.CONTACTS -> ContactsScreen(container, nav)
        MainTab.DISCOVER -> DiscoverScreen(container, nav)
        MainTab.ME -> MeScreen(container, nav)
    }
}
