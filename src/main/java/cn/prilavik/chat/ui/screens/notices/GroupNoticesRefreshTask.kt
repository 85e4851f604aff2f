/*
 * Reloads the notices from scratch (reset = true) and holds the refreshing flag true while it
 * runs. It fills the same shared states as the loading task and differs from it only in which flag
 * it raises.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class GroupNoticesRefreshTask(
    private val refreshing: MutableState<Boolean>,
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val serverNotices: MutableState<List<Notice>>,
    private val notices: MutableState<List<Notice>>,
    private val hasMore: MutableState<Boolean>,
    private val managedRequests: MutableState<List<ManagedGroupRequests>>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Raised before the call, so observers see it for the whole reload.
        refreshing.value = true
        loadNotices(container, appState, snack, serverNotices, notices, hasMore, managedRequests, error, reset = true)
        // Cleared only after loadNotices returns normally.
        refreshing.value = false
    }
}
