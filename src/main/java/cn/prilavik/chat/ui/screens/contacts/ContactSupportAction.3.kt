/*
 * Wraps the arguments for contactSupport in an object that works as a no-argument callback, so a
 * click handler can call it without building a new lambda.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope

private class ContactSupportAction(
    private val scope: CoroutineScope,
    private val supportConnecting: MutableState<Boolean>,
    private val container: AppContainer,
    private val nav: Navigator,
    private val snack: SnackbarHostState,
) : () -> Unit {
    /**
     * Each call forwards the same captured values again.
     */
    override fun invoke() {
        contactSupport(scope, supportConnecting, container, nav, snack)
    }

}
