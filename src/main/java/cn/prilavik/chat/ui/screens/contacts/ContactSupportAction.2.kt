/*
 * Wraps the contact-support click as a plain no-argument function object, so a Compose click
 * handler can hold it and, on each call, forward its captured scope, connecting flag, container,
 * navigator and snackbar to contactSupport.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

/**
 * 联系客服的点击回调，转交给 [contactSupport]。
 */
internal class ContactSupportAction(
    private val scope: CoroutineScope,
    private val supportConnecting: MutableState<Boolean>,
    private val container: AppContainer,
    private val nav: Navigator,
    private val snack: SnackbarHostState,
) : () -> Unit {
    override operator fun invoke() {
        contactSupport(scope, supportConnecting, container, nav, snack)
    }
}
