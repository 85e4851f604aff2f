/*
 * Turns a flow of app-wide events into quiet reloads of one member's data in one group. Used as an
 * AppEvent collector, it keeps only group changes that match its group and calls loadGroupMember
 * with the captured ids and state holders.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.state.AppEvent
import kotlinx.coroutines.flow.FlowCollector

class GroupChangeCollector(
    private val groupId: Long,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val detailState: MutableState<GroupDetail?>,
    private val userId: Long,
    private val memberHiddenState: MutableState<Boolean>,
    private val savedNicknameState: MutableState<String>,
    private val nicknameDirtyState: MutableState<Boolean>,
    private val nicknameInputState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : FlowCollector<AppEvent> {
    /**
     * For a collector on group 42, GroupChanged(42) and GroupChanged(0) trigger a reload, while
     * GroupChanged(7) and every other event type do nothing.
     */
    override suspend fun emit(value: AppEvent) {
        // A group id of 0 means every group changed.
        if (value is AppEvent.GroupChanged && (value.groupId == groupId || value.groupId == 0L)) {
            // Unlike reloadGroupMemberWithLoading, this passes showLoading = false. Because emit
            // suspends until the load returns, the next event waits until this reload finishes.
            loadGroupMember(
                container = container,
                groupId = groupId,
                snack = snack,
                detailState = detailState,
                userId = userId,
                memberHiddenState = memberHiddenState,
                savedNicknameState = savedNicknameState,
                nicknameDirtyState = nicknameDirtyState,
                nicknameInputState = nicknameInputState,
                errorState = errorState,
                showLoading = false,
            )
        }
    }
}
