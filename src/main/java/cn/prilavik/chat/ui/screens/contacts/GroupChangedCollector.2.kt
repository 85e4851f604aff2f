package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 群组变更事件收集器：GroupChanged 事件触发时刷新群管理详情。
 */
private class GroupChangedCollector(
    private val groupId: Long,
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val detailState: MutableState<GroupDetail?>,
    private val joinRequestsState: MutableState<List<GroupJoinRequest>>,
    private val errorState: MutableState<String?>,
) : FlowCollector<AppEvent> {
    /**
     * Other event types, and changes for other groups, pass through without effect.
     */
    override suspend fun emit(event: AppEvent) {
        if (event is AppEvent.GroupChanged) {
            // 同一群组或全局变更事件时刷新
            if (event.groupId == groupId || event.groupId == 0L) {
                // Reloads with the last flag false, while loadWithLoading and refreshWithLoading
                // pass true; no loading state is toggled here.
                loadGroupManageScreen(container, groupId, appState, snack, detailState, joinRequestsState, errorState, false)
            }
        }
    }
}
