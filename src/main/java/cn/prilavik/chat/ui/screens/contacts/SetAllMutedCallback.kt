/*
 * Wraps setAllMuted in a (Boolean) -> Unit so a toggle can pass only the new value. The group id,
 * scope, container and UI states are bound once at construction. invoke forwards every field by
 * name together with the argument, so the object keeps no state of its own beyond those
 * references.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState

import kotlinx.coroutines.CoroutineScope

/** Mutes or unmutes the whole group. */
private class SetAllMutedCallback(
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
     * The caller's Boolean is passed unchanged as the enabled argument; nothing here checks
     * whether it differs from the group's current setting.
     */
    override fun invoke(enabled: Boolean) {
        // joinRequestsState and detailState are handed on along with settingsBusyState, so
        // setAllMuted gets the same set of screen states that SetMembersVisibleCallback passes to
        // setMembersVisible.
        setAllMuted(
            scope = scope,
            settingsBusyState = settingsBusyState,
            container = container,
            groupId = groupId,
            snack = snack,
            appState = appState,
            detailState = detailState,
            joinRequestsState = joinRequestsState,
            errorState = errorState,
            enabled = enabled,
        )
    }
}
