/*
 * Listens to the app event stream for the group profile screen. Each matching group-change event
 * reloads the profile into the shared detail and error states.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.state.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收到本群或 groupId 为 0 的 [AppEvent.GroupChanged] 时重新加载群资料。
 */
internal class GroupChangedCollector(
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
