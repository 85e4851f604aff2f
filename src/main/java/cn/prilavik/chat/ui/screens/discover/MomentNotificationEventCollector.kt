/*
 * Listens to app events and reacts only to MomentNotificationEvent by reloading the notification
 * list from the start, with reset true and no spinner; every other event is ignored. Unlike the
 * other loaders, it sets no loading or refreshing flag, so this class shows no indicator of its
 * own.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.MomentNotification
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.data.state.AppState

import kotlinx.coroutines.flow.FlowCollector

internal class MomentNotificationEventCollector(
    private val container: AppContainer,
    private val snackbarHostState: SnackbarHostState,
    private val notificationsState: MutableState<List<MomentNotification>>,
    private val hasMoreState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val appState: AppState
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        if (value is AppEvent.MomentNotificationEvent) {
            // The reload suspends emit, so the flow delivers the next event only after this reload
            // finishes.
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
        }
    }
}
