/*
 * Wraps toggling a group member's admin role as a (Boolean) -> Unit, so a control that supplies
 * only the new flag can trigger it. The constructor captures the permission flag, coroutine scope,
 * ids, snackbar host and every state holder once. Each call forwards them, along with the flag, to
 * toggleAdmin. The ids and permission are fixed values, while the MutableState holders are shared
 * with the screen, so toggleAdmin works on whatever they hold at call time.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.state.AppState

class AdminToggleAction(
    private val canToggleAdmin: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val adminBusyState: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val userId: Long,
    private val snack: SnackbarHostState,
    private val appState: AppState,
    private val detailState: MutableState<GroupDetail?>,
    private val memberHiddenState: MutableState<Boolean>,
    private val savedNicknameState: MutableState<String>,
    private val nicknameDirtyState: MutableState<Boolean>,
    private val nicknameInputState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * The Boolean argument (make admin or not) reaches toggleAdmin as isAdmin. Every other value is
     * the one captured at construction.
     */
    override fun invoke(isAdmin: Boolean) {
        // canToggleAdmin is passed through rather than checked here, so a call made without
        // permission still reaches toggleAdmin, which decides what to do with it.
        toggleAdmin(
            canToggleAdmin = canToggleAdmin,
            scope = scope,
            adminBusyState = adminBusyState,
            container = container,
            groupId = groupId,
            userId = userId,
            snack = snack,
            appState = appState,
            detailState = detailState,
            memberHiddenState = memberHiddenState,
            savedNicknameState = savedNicknameState,
            nicknameDirtyState = nicknameDirtyState,
            nicknameInputState = nicknameInputState,
            errorState = errorState,
            isAdmin = isAdmin,
        )
    }
}
