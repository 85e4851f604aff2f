/*
 * Packages a call to contactSupport as an object of type () -> Unit, so the scope, connecting
 * flag, container, navigator and snackbar host travel with the callback.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

/** 指向 contactSupport 的回调。 */
internal class ContactSupportAction(
    private val scope: CoroutineScope,
    private val supportConnectingState: MutableState<Boolean>,
    private val container: AppContainer,
    private val nav: Navigator,
    private val snack: SnackbarHostState,
) : () -> Unit {
    /**
     * Each invocation forwards the captured values unchanged, in constructor order.
     */
    override fun invoke() {
        contactSupport(scope, supportConnectingState, container, nav, snack)
    }
}
