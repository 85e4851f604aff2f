/*
 * Binds one GroupJoinRequest, together with the group screen's scope, ids and state holders, into
 * a () -> Unit, so a list item gets a no-argument click callback that still knows which request it
 * belongs to. Being private, the class is visible only inside this file.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

/** 进群申请项的点击回调。 */
private class JoinRequestAction(
    private val request: GroupJoinRequest,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val snack: SnackbarHostState,
    private val detailState: MutableState<GroupDetail?>,
    private val appState: AppState,
    private val joinRequestsState: MutableState<List<GroupJoinRequest>>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    /**
     * The bound request goes first, followed by the other captured values, as handleJoinRequest
     * expects.
     */
    override fun invoke() {
        handleJoinRequest(request, scope, loadingState, container, groupId, snack, detailState, appState, joinRequestsState, errorState)
    }
}
