/*
 * Turns a refresh click into a plain callback. The callback passes the stored scope, the
 * refreshing flag and the request-list state to onRefreshClick.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class RefreshAction(
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val incoming: MutableState<List<FriendRequest>>,
    private val outgoing: MutableState<List<FriendRequest>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Every state object here is shared with the screen, so whatever onRefreshClick writes
        // into refreshing, incoming, outgoing or error is what the screen shows.
        onRefreshClick(scope, refreshing, container, appState, snack, incoming, outgoing, error)
    }
}
