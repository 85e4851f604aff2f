/*
 * Wraps a refreshing profile load for one group in a busy flag.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail

private suspend fun refreshGroup(
    refreshing: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    detail: MutableState<GroupDetail?>,
    error: MutableState<String?>,
) {
    // Raised before the suspending load begins and cleared after it returns, so observers see it
    // for the whole call.
    refreshing.value = true
    loadGroupProfile(container, groupId, snack, detail, error, refresh = true)
    refreshing.value = false
}
