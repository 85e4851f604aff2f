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
 * 收到本群（或 groupId 为 0 表示的全部群）的变更事件时，不显示加载态地重新加载群详情。
 */
internal class GroupChangedCollector(
    private val groupId: Long,
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val detail: MutableState<GroupDetail?>,
    private val joinRequests: MutableState<List<GroupJoinRequest>>,
    private val error: MutableState<String?>,
) : FlowCollector<AppEvent> {
    override suspend fun emit(`value`: AppEvent) {
        // Events for other groups are dropped, and 0L also triggers a reload. The reload runs
        // inside emit, so the flow waits until it finishes.
        when (`value`) {
            is AppEvent.GroupChanged -> if (`value`.groupId == groupId || `value`.groupId == 0L) loadGroupInfo(container, groupId, appState, snack, detail, joinRequests, error, false)

            else -> {
                /* 其它事件 group 信息页暂不响应 */
            }
        }
    }
}

/**
 * 群组变更事件收集器：GroupChanged 事件触发时刷新群管理详情。
 */
internal class GroupManageChangedCollector(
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

/*
 * Listens to the app event stream for the group profile screen. Each matching group-change event
 * reloads the profile into the shared detail and error states.
 */
/**
 * 收到本群或 groupId 为 0 的 [AppEvent.GroupChanged] 时重新加载群资料。
 */
internal class GroupProfileChangedCollector(
    private val groupId: Long,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val detail: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        if (value is AppEvent.GroupChanged) {
            if (value.groupId == groupId || value.groupId == 0L) {
                // The trailing false is passed to loadGroupProfile unchanged. The reload runs
                // inside emit, so the collector finishes each reload before it takes the next
                // event.
                loadGroupProfile(container, groupId, snack, detail, error, false)
            }
        }
    }
}
