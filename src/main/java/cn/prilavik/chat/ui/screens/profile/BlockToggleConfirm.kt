/*
 * Wraps confirmBlockToggle as a no-argument function object, so a confirm click can run the block
 * or unblock action with the screen state captured at construction.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

// Confirm handler for blocking or unblocking the peer.
class BlockToggleConfirm(
    val scope: CoroutineScope,
    val state: MutableState<Boolean>,
    val user: User?,
    val unblock: Boolean,
    val container: AppContainer,
    val context: Context,
    val nav: Navigator,
    val snack: SnackbarHostState,
) : () -> Unit {

    /**
     * One instance always toggles in the same direction, because unblock is fixed when it is
     * built.
     */
    override fun invoke() {
        return confirmBlockToggle(scope, state, user, unblock, container, context, nav, snack)
    }
}
