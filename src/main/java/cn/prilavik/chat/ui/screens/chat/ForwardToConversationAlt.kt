/*
 * Click action with the same behaviour as ForwardToConversation: it hands the captured messages
 * and UI collaborators to forwardTo and names the captured conversation as the target by its id.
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

private class ForwardToConversationAlt(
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
        // Nothing else of conversation is read, so two entries sharing an id forward to the same
        // target.
        forwardTo(messages, scope, sending, nav, context, snack, container, targetConversationId = conversation.id)
    }
}
