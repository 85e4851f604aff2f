/*
 * Wraps setMembersVisible in a (Boolean) -> Unit so a switch can pass only the new visibility. The
 * scope, container, group id and screen states are fixed at construction. invoke forwards all of
 * them by name plus the argument, and the class holds no other state, so it behaves the same on
 * every call with the same input.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState

import kotlinx.coroutines.CoroutineScope

/** Sets the group's member-visibility setting. */
private class SetMembersVisibleCallback(
    private val scope: CoroutineScope,
    private val settingsBusyState: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val snack: SnackbarHostState,
    private val appState: AppState,
    private val detailState: MutableState<GroupDetail?>,
    private val joinRequestsState: MutableState<List<GroupJoinRequest>>,
    private val errorState: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * The caller's Boolean goes through unchanged as visible; repeated calls with the same value
     * are all forwarded, with no deduplication here.
     */
    override fun invoke(visible: Boolean) {
        // settingsBusyState is passed the same way as in SetAllMutedCallback, so one busy flag can
        // cover both settings when both callbacks are built from the same states.
        setMembersVisible(
            scope = scope,
            settingsBusyState = settingsBusyState,
            container = container,
            groupId = groupId,
            snack = snack,
            appState = appState,
            detailState = detailState,
            joinRequestsState = joinRequestsState,
            errorState = errorState,
            visible = visible,
        )
    }
}
