/*
 * Cleanup for a Compose DisposableEffect that makes the app state leave the given conversation
 * when the effect is disposed.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult

import cn.prilavik.chat.data.state.AppState

/** DisposableEffect onDispose 会话退场 */
internal class LeaveConversationOnDispose(
    private val appState: AppState,
    private val conversationId: Long,
) : DisposableEffectResult {
    override fun dispose() {
        // Uses the id captured at construction, not any later value.
        appState.leaveConversation(conversationId)
    }
}
