/*
 * Click callback that reads the current conversation each time it runs. It passes that
 * conversation's peer id, along with the captured scope, container, snackbar host and callback, to
 * reAddFriend.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import kotlinx.coroutines.CoroutineScope

internal class ReAddFriendAction(
    private val conversationState: State<Conversation?>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val onReAddFriend: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The peer id is read at click time, not at construction. If no conversation is loaded
        // yet, 0L is sent as the peer id.
        reAddFriend(
            scope,
            container,
            snack,
            onReAddFriend,
            conversationState.value?.peerId ?: 0L,
        )
    }
}
