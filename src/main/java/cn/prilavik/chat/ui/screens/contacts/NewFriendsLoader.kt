/*
 * Runs one load of the new-friends lists as a suspend block in a CoroutineScope. It sets the
 * loading flag to true, calls loadNewFriends to fill the incoming, outgoing and error state, and
 * then sets the flag back to false.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class NewFriendsLoader(
    private val loading: MutableState<Boolean>,
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val incoming: MutableState<List<FriendRequest>>,
    private val outgoing: MutableState<List<FriendRequest>>,
    private val error: MutableState<String>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun CoroutineScope.invoke() {
        // The flag is raised before the call, so the screen can show its loading state for the
        // whole request.
        loading.value = true
        loadNewFriends(container, appState, snack, incoming, outgoing, error, true)
        loading.value = false
    }
}
