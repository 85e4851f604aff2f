/*
 * Wraps the first load of the notification list as a suspend lambda for a coroutine launcher. It
 * raises loadingState, calls loadNotifications with reset and showSpinner both true, and lowers
 * the flag once that call returns, so the flag stays true for the whole suspended load.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.MomentNotification
import cn.prilavik.chat.data.state.AppState

import kotlinx.coroutines.CoroutineScope

internal class InitialLoadAction(
    private val loadingState: MutableState<Boolean>,
    private val container: AppContainer,
    private val snackbarHostState: SnackbarHostState,
    private val notificationsState: MutableState<List<MomentNotification>>,
    private val hasMoreState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val appState: AppState
) : suspend CoroutineScope.() -> Unit {
    override suspend fun CoroutineScope.invoke() {
        loadingState.value = true
        // Among the loaders in these files, this is the only caller that passes showSpinner =
        // true.
        loadNotifications(
            container = container,
            snackbarHostState = snackbarHostState,
            notificationsState = notificationsState,
            hasMoreState = hasMoreState,
            errorState = errorState,
            appState = appState,
            reset = true,
            showSpinner = true
        )
        loadingState.value = false
    }
}
