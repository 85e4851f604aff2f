/*
 * Deletes a direct conversation, then shows a toast and resets navigation to home; a failure in
 * either step is reported in the snackbar.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.nav.Navigator

internal suspend fun deleteDirectConversation(
    container: AppContainer,
    conversationId: Long,
    context: Context,
    nav: Navigator,
    snack: SnackbarHostState,
) {
    try {
        container.chat.deleteConversation(conversationId)
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "删除失败")
        // Returning here means a failed delete never shows the toast or leaves the screen.
        return
    }
    try {
        showCreamToast(context, "聊天记录已删除")
        nav.resetToHome()
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "删除失败")
    }
}
