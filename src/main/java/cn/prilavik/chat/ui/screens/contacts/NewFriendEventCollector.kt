/*
 * Reacts to app events from a flow. A friend-request, friend-accepted or resync event starts one
 * reload of the incoming and outgoing request lists through loadNewFriends. Every other event is
 * ignored.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.flow.FlowCollector

// 收到好友申请相关事件 → 刷新一次列表
internal class NewFriendEventCollector(
    private val container: AppContainer,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val incoming: MutableState<List<FriendRequest>>,
    private val outgoing: MutableState<List<FriendRequest>>,
    private val error: MutableState<String>,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // The last argument is false here, while NewFriendsLoader and NewFriendsRefresher pass
        // true; what the flag selects is decided inside loadNewFriends. Because emit suspends, the
        // collector handles the next event only after this reload returns.
        when (value) {
            is AppEvent.FriendRequestEvent,
            is AppEvent.FriendAccepted,
            is AppEvent.Resync -> loadNewFriends(container, appState, snack, incoming, outgoing, error, false)
            else -> Unit
        }
    }
}
