/*
 * Has the same body as refreshNotices: it sets refreshing, calls loadNotices with both flags true,
 * then clears refreshing.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState

internal suspend fun reloadNotices(
    refreshing: MutableState<Boolean>,
    container: AppContainer, appState: AppState, snack: SnackbarHostState,
    serverNotices: MutableState<List<Notice>>, notices: MutableState<List<Notice>>,
    hasMore: MutableState<Boolean>, error: MutableState<String?>
) {
    refreshing.value = true
    loadNotices(container, appState, snack, serverNotices, notices, hasMore, error, true, true)
    // Cleared only after loadNotices returns, so refreshing stays true for the entire load.
    refreshing.value = false
}
