/*
 * Click action that forwards the captured messages to one conversation. It calls forwardTo with
 * that conversation's id as the target, together with the scope, sending flag, navigator, context,
 * snackbar host and container it was built with.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope

private class ForwardToConversation(
    private val conversation: Conversation,
    private val messages: List<Message>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val nav: Navigator,
    private val context: Context,
    private val snack: SnackbarHostState,
    private val container: AppContainer,
) : Function0<Unit> {
    override fun invoke() {
        // Only the id of conversation is passed on.
        forwardTo(messages, scope, sending, nav, context, snack, container, targetConversationId = conversation.id)
    }
}
