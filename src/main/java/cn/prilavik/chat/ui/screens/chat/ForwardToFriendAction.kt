/*
 * Click action that forwards the captured messages to a friend by calling forwardToFriend. Unlike
 * the conversation actions, it passes the conversations State holder itself rather than a plain
 * list, so any read of it inside that call happens at click time and not when this action was
 * created.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.ui.nav.Navigator

import kotlinx.coroutines.CoroutineScope

private class ForwardToFriendAction(
    private val friend: Friend,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val container: AppContainer,
    private val nav: Navigator,
    private val context: Context,
    private val snack: SnackbarHostState,
    private val conversations: State<List<Conversation>>,
    private val messages: List<Message>,
) : Function0<Unit> {
    override fun invoke() {
        // The arguments are positional, so this order (messages before friend, friend last) must
        // match forwardToFriend's parameter list.
        forwardToFriend(
            scope,
            sending,
            container,
            nav,
            context,
            snack,
            conversations,
            messages,
            friend,
        )
    }
}
