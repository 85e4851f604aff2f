/*
 * Wraps sendMessage and its inputs as a no-argument function, so it fits anywhere a () -> Unit
 * click handler is expected.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

internal class SendMessageAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val userId: Long,
    private val nav: Navigator,
    private val snack: SnackbarHostState,
    private val actionLoading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This is not a suspend call, so any suspending work must be launched by sendMessage in
        // the given scope.
        sendMessage(scope, actionLoading, container, userId, nav, snack)
    }
}
