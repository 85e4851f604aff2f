/*
 * Deletes the friend on the social side, then removes each local conversation tied to that peer,
 * refreshes the conversation list and resets navigation to home; errors go to the snackbar.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.ui.nav.Navigator

internal suspend fun deleteDirectFriendAndConversation(
    container: AppContainer,
    peerId: Long,
    conversationId: Long,
    nav: Navigator,
    snack: SnackbarHostState,
) {
    try {
        // The returned value is reused below as a conversation id to delete.
        val friendId = container.social.deleteFriend(peerId)
        val conversation = container.chat.directConversationForPeer(peerId)
        // Remove every local conversation tied to this peer; non-positive ids are skipped.
        listOfNotNull(
            friendId.takeIf { it > 0L },
            conversationId.takeIf { it > 0L },
            conversation?.id,
        ).distinct().forEach { id ->
            container.chat.deleteConversationLocal(id)
        }
        // A refresh failure is swallowed so it cannot stop the return home.
        runCatching { container.appState.refreshConversations() }
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "删除失败")
        // Returning here keeps navigation on the current screen after a failed delete.
        return
    }
    try {
        nav.resetToHome()
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "删除失败")
    }
}
