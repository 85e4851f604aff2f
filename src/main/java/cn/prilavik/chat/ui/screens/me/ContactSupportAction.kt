/*
 * Packs the arguments for contactSupport into an object implementing () -> Unit, so UI code can
 * hold the call as a plain no-argument callback.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

internal class ContactSupportAction(
    private val scope: CoroutineScope,
    private val connecting: MutableState<Boolean>,
    private val container: AppContainer,
    private val nav: Navigator,
    private val context: Context,
) : () -> Unit {
    override fun invoke() = contactSupport(scope, connecting, container, nav, context)
}
