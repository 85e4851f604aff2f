/*
 * Sets refreshing to true, runs loadNotices with both trailing flags true, then clears refreshing,
 * so anything bound to refreshing shows for the whole load.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState

internal suspend fun refreshNotices(
    refreshing: MutableState<Boolean>,
    container: AppContainer, appState: AppState, snack: SnackbarHostState,
    serverNotices: MutableState<List<Notice>>, notices: MutableState<List<Notice>>,
    hasMore: MutableState<Boolean>, error: MutableState<String?>
) {
    refreshing.value = true
    // Passes true, true, whereas the footer's load-more call passes false, false.
    loadNotices(container, appState, snack, serverNotices, notices, hasMore, error, true, true)
    refreshing.value = false
}
