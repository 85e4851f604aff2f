package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

// Click handler that forwards the peer and its captured screen state to the peer action.
class DeleteFriendConfirm(
    val user: User?,
    val scope: CoroutineScope,
    val state: MutableState<Boolean>,
    val container: AppContainer,
    val id: Long,
    val nav: Navigator,
    val snack: SnackbarHostState,
) : () -> Unit {

    /**
     * user may be null; it is forwarded unchecked, so confirmDeleteFriend receives exactly what was
     * captured.
     */
    override fun invoke() {
        return confirmDeleteFriend(user, scope, state, container, id, nav, snack)
    }
}
