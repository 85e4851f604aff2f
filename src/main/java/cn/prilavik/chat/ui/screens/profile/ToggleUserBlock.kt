/*
 * Runs the block or unblock call chosen by the unblock flag, confirms it with a toast, refreshes
 * the conversation list and pops the screen. An exception from the peer check, the social call or
 * the toast goes to the snackbar, and the screen stays open.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope

// Blocks or unblocks the peer, refreshes the conversation list and leaves the screen.
internal class ToggleUserBlock(
    val peer: User?,
    val unblock: Boolean,
    val container: AppContainer,
    val context: Context,
    val nav: Navigator,
    val snack: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A null peer throws here before any network call, so the snackbar reports the
            // failure.
            val id = peer!!.id
            if (unblock) {
                container.social.unblockUser(id)
            } else {
                container.social.blockUser(id)
            }
            showCreamToast(
                context,
                if (unblock) "\u5df2\u89e3\u9664\u9ed1\u540d\u5355" else "\u5df2\u52a0\u5165\u9ed1\u540d\u5355"
            )
            // A failed refresh must not keep the screen open.
            runCatching { container.appState.refreshConversations() }
            nav.pop()
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "\u64cd\u4f5c\u5931\u8d25")
        }
    }
}
