/*
 * Collects a stream of indexes and fetches the next page of notifications once the list end is
 * reached. It sets loadingMoreState around a loadNotifications call with reset and showSpinner
 * both false, and only when items exist, more pages remain and no fetch is running.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.MomentNotification
import cn.prilavik.chat.data.state.AppState

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val notificationsState: MutableState<List<MomentNotification>>,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val container: AppContainer,
    private val snackbarHostState: SnackbarHostState,
    private val errorState: MutableState<String?>,
    private val appState: AppState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Read once, so the size check uses the list as it stood when this index arrived.
        val notifications = notificationsState.value
        // Fetch the next page once the last visible index reaches the end of the list
        if (notifications.isNotEmpty() &&
            value >= notifications.size - 1 &&
            hasMoreState.value &&
            !loadingMoreState.value
        ) {
            // Set before the suspending load so that any check of this flag during the fetch sees
            // it as running; with 20 items, only an index of 19 or more passes the size test.
            loadingMoreState.value = true
            loadNotifications(
                container = container,
                snackbarHostState = snackbarHostState,
                notificationsState = notificationsState,
                hasMoreState = hasMoreState,
                errorState = errorState,
                appState = appState,
                reset = false,
                showSpinner = false
            )
            loadingMoreState.value = false
        }
    }
}
