/*
 * Captures everything handleSupportAction needs as a () -> Unit, so a UI element can take it as a
 * plain callback. Calling it reuses the same scope and state holders each time.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike JoinRequestAction it binds no request, only the group id and the screen's shared scope
 * and states.
 */
internal class SupportActionLambda(
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val detailState: MutableState<GroupDetail?>,
    private val joinRequestsState: MutableState<List<GroupJoinRequest>>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    /**
     * Forwards the captured values in constructor order.
     */
    override fun invoke() {
        handleSupportAction(scope, loadingState, container, groupId, appState, snack, detailState, joinRequestsState, errorState)
    }
}
