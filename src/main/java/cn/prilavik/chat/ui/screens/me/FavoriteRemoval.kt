/*
 * Unfavorites a message through the container's chat component, then pops the current screen once
 * that call returns without throwing.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.ui.nav.Navigator

internal suspend fun removeFavorite(
    container: AppContainer,
    message: Message,
    navigator: Navigator,
    snackbar: SnackbarHostState,
    removing: MutableState<Boolean>
) {
    try {
        container.chat.unfavoriteMessage(message.id)
        navigator.pop()
    } catch (e: Exception) {
        // Only the failure path resets removing; the snackbar shows the exception message, or a
        // fixed text when that message is null.
        removing.value = false
        snackbar.showSnackbar(e.message ?: "操作失败")
    }
}
