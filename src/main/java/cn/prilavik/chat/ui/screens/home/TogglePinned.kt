/*
 * Flips a conversation's pinned flag through container.chat; failures become snackbar messages
 * rather than exceptions.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.material3.SnackbarHostState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation

internal suspend fun togglePinned(
    container: AppContainer,
    conversation: Conversation,
    snack: SnackbarHostState,
) {
    // The target is the negation of the passed snapshot, and a null message falls back to fixed
    // text.
    runCatching { container.chat.setPinned(conversation.id, !conversation.pinned) }
        .onFailure { snack.showSnackbar(it.message ?: "操作失败") }
}
