/*
 * Wraps the moments content in a full-width white surface that forms one lazy list item. It
 * forwards the app state, the navigator and the three State holders unchanged.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.CardWhite

@Composable
fun LazyItemScope.DiscoverMomentsItem(
    appState: AppState,
    nav: Navigator,
    meDelegate: State<User?>,
    momentUnreadDelegate: State<Int>,
    momentDotDelegate: State<Boolean>,
) {
    // There is no top padding here, unlike the invite item, so this card sits flush at the top of
    // the list.
    Surface(
        color = CardWhite,
        modifier = Modifier.fillMaxWidth()
    ) {
        // The State objects are passed through as holders, and their values are never read here.
        DiscoverMomentsContent(
            appState = appState,
            nav = nav,
            meDelegate = meDelegate,
            momentUnreadDelegate = momentUnreadDelegate,
            momentDotDelegate = momentDotDelegate,
        )
    }
}
