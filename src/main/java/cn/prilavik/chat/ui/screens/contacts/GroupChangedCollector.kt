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
            is AppEvent.GroupChanged -> if (`value`.groupId == groupId || `value`.groupId == 0L) loadGroup(container, groupId, appState, snack, detail, joinRequests, error, false)

            else -> {
                /* 其它事件 group 信息页暂不响应 */
            }
        }
    }
}
