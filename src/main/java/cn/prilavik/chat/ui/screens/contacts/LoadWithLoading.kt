/*
 * Runs the group-management load while holding a loading flag up, so UI that reads this Compose
 * state can show progress for the whole call.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState

/** 带加载状态的刷新操作。 */
internal suspend fun loadWithLoading(
    loadingState: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    appState: AppState,
    snack: SnackbarHostState,
    detailState: MutableState<GroupDetail?>,
    joinRequestsState: MutableState<List<GroupJoinRequest>>,
    errorState: MutableState<String?>,
) {
    // Set before the load so observers already see true when loadGroupManageScreen starts.
    loadingState.value = true
    loadGroupManageScreen(container, groupId, appState, snack, detailState, joinRequestsState, errorState, true)
    // Cleared only after the load call returns.
    loadingState.value = false
}
