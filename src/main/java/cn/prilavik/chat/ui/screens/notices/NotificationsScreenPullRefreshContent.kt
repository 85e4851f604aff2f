/*
 * Shows the notices as a full-size lazy list inside a box, with one row per notice keyed by its id
 * and click handlers built from the shared app, notice and dialog states, then a single footer
 * item built from the coroutine scope, container and paging flags.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BoxScope.NotificationsScreenPullRefreshContent(
    listState: LazyListState,
    appState: AppState,
    scope: CoroutineScope,
    container: AppContainer,
    snack: SnackbarHostState,
    serverNotices: MutableState<List<Notice>>,
    notices: MutableState<List<Notice>>,
    dialog: MutableState<Pair<String, String>?>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val state = listState
    val currentAppState = appState
    val currentServerNotices = serverNotices
    val currentNotices = notices
    val currentDialog = dialog
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = state,
    ) {
        // key 用通知 id，配合 animateItemPlacement：条目位置变化时平滑平移。
        val snapshot = currentNotices.value
        // Count, keys and rows all index the same snapshot taken when the list content is built,
        // so they stay consistent with one another.
        items(
            count = snapshot.size,
            key = { idx -> snapshot[idx].id },
        ) { idx ->
            val n = snapshot[idx]
            // Each row's handler is remembered and rebuilt only when the app state or that notice
            // changes.
            val onClick = remember(currentAppState, n) {
                noticeClickAction(n, currentAppState, currentServerNotices, currentNotices, currentDialog)
            }
            // The placement animation relies on the id keys above to match a row to its old
            // position when the list reorders.
            NoticeRow(
                notice = n,
                onClick = onClick,
                modifier = androidx.compose.ui.Modifier.animateItemPlacement(spring(stiffness = Spring.StiffnessMediumLow)),
            )
        }
        // The footer's fixed string key keeps its identity while notice rows change above it.
        item(key = "notices-footer", content = notificationsFooter(scope, container, appState, loadingMore, hasMore, snack, serverNotices, notices, error))
    }

}
