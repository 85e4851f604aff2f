/*
 * Wraps accepting one friend request as a plain no-argument callback that a list row can use as
 * its click handler. Calling it passes the stored request and the screen's shared state to
 * acceptFriendRequest.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class AcceptRequestAction(
    private val request: FriendRequest,
    private val scope: CoroutineScope,
    private val handlingId: MutableState<Long>,
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val incoming: MutableState<List<FriendRequest>>,
) : () -> Unit {
    /**
     * handlingId and incoming are the same MutableState objects the screen holds, so the screen
     * sees whatever acceptFriendRequest writes into them.
     */
    override fun invoke() {
        acceptFriendRequest(scope, handlingId, container, appState, snack, incoming, request)
    }
}
