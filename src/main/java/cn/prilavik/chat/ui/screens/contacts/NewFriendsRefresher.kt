/*
 * Runs one reload of the new-friends lists as a suspend block. It does the same steps as
 * NewFriendsLoader but drives the refreshing flag instead of the loading flag, so the screen can
 * tell a refresh apart from a load.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class NewFriendsRefresher(
    private val refreshing: MutableState<Boolean>,
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val incoming: MutableState<List<FriendRequest>>,
    private val outgoing: MutableState<List<FriendRequest>>,
    private val error: MutableState<String>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun CoroutineScope.invoke() {
        // The flag goes true before loadNewFriends and false after it returns, so it covers the
        // whole reload.
        refreshing.value = true
        loadNewFriends(container, appState, snack, incoming, outgoing, error, true)
        refreshing.value = false
    }
}
