/*
 * Click callback that forwards its captured scope, container, UI state, snackbar host and
 * navigator to handleReAddFriendClick on every invocation and holds no state of its own. uiState
 * is typed State<*>, so any state type is accepted here.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

class ReAddFriendClick(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val uiState: State<*>,
    private val snack: SnackbarHostState,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        handleReAddFriendClick(scope, container, uiState, snack, navigator)
    }
}
