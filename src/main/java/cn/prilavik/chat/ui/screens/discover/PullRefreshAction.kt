/*
 * Pull-to-refresh handler run as a suspend lambda in a coroutine scope. It raises refreshingState,
 * reloads the list from the start through loadNotifications, and lowers the flag once that call
 * returns, so the pull indicator stays up for the whole suspended reload.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.MomentNotification
import cn.prilavik.chat.data.state.AppState

import kotlinx.coroutines.CoroutineScope

internal class PullRefreshAction(
    private val refreshingState: MutableState<Boolean>,
    private val container: AppContainer,
    private val snackbarHostState: SnackbarHostState,
    private val notificationsState: MutableState<List<MomentNotification>>,
    private val hasMoreState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val appState: AppState
) : suspend CoroutineScope.() -> Unit {
    override suspend fun CoroutineScope.invoke() {
        // Reloads with reset = true like the initial load, but with showSpinner = false so only the
        // pull indicator shows.
        refreshingState.value = true
        loadNotifications(
            container = container,
            snackbarHostState = snackbarHostState,
            notificationsState = notificationsState,
            hasMoreState = hasMoreState,
            errorState = errorState,
            appState = appState,
            reset = true,
            showSpinner = false
        )
        // Reached only after loadNotifications returns; setting the flag here keeps the indicator
        // from hiding before the reload has finished.
        refreshingState.value = false
    }
}
