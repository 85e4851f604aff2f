/*
 * Builds the discover screen as a scrolling lazy column of four keyed items in fixed order: the
 * moments entry, the invite entry, a tip card and a version footer. The caller owns the list state
 * and the user, moment-unread and moment-dot State holders. These are handed to the moments item
 * without their values being read here.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator
import androidx.compose.runtime.State

@Composable
fun DiscoverListContent(
    listState: LazyListState,
    appState: AppState,
    nav: Navigator,
    meDelegate: State<User?>,
    momentUnreadDelegate: State<Int>,
    momentDotDelegate: State<Boolean>,
) {
    // The caller supplies the scroll state, so the caller controls the scroll position and it
    // survives recomposition of this list.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState
    ) {
        // Fixed string keys let the lazy column keep each item's identity and saved state, and
        // they must stay unique within this list.
        item(key = "discover-moments") {
            DiscoverMomentsItem(
                appState = appState,
                nav = nav,
                meDelegate = meDelegate,
                momentUnreadDelegate = momentUnreadDelegate,
                momentDotDelegate = momentDotDelegate,
            )
        }
        item(key = "discover-invite") {
            DiscoverInviteItem(nav = nav)
        }
        item(key = "discover-tip") { DiscoverTipCard() }
        // The 24dp bottom padding leaves space below the footer at the very end of the list.
        item(key = "discover-version") { VersionFooter(modifier = Modifier.padding(bottom = 24.dp)) }
    }
}
