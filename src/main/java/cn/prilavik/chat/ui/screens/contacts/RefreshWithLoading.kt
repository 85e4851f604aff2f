/*
 * Repeats loadWithLoading's sequence, including the trailing true argument, but toggles a separate
 * refreshing flag, so refresh progress and load progress live in different state holders.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState

/** 带刷新状态的刷新操作。 */
internal suspend fun refreshWithLoading(
    refreshingState: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    appState: AppState,
    snack: SnackbarHostState,
    detailState: MutableState<GroupDetail?>,
    joinRequestsState: MutableState<List<GroupJoinRequest>>,
    errorState: MutableState<String?>,
) {
    // Raised before the load so the indicator is on for its whole duration.
    refreshingState.value = true
    loadGroupManageScreen(container, groupId, appState, snack, detailState, joinRequestsState, errorState, true)
    // Lowered once loadGroupManageScreen returns.
    refreshingState.value = false
}
