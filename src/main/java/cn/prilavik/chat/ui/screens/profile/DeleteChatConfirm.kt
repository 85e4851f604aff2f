/*
 * Wraps confirmDeleteChat as a no-argument function object: the constructor captures everything
 * the call needs, and each call forwards the same values in the same order.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

// Click handler that forwards its captured screen state to the conversation action.
class DeleteChatConfirm(
    val scope: CoroutineScope,
    val state: MutableState<Boolean>,
    val container: AppContainer,
    val id: Long,
    val context: Context,
    val nav: Navigator,
    val snack: SnackbarHostState,
) : () -> Unit {

    /**
     * Nothing is checked or changed here, so id and state reach confirmDeleteChat exactly as
     * captured.
     */
    override fun invoke() {
        return confirmDeleteChat(scope, state, container, id, context, nav, snack)
    }
}
