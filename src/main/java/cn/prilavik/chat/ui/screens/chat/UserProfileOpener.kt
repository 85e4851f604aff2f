/*
 * Handles a tap on a message's sender. When member info is locked it shows a snackbar; otherwise
 * it opens the sender's profile. A group id is passed only for group conversations.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UserProfileOpener(
    private val membersLocked: Boolean,
    private val scope: CoroutineScope,
    private val message: Message,
    private val nav: Navigator,
    private val snack: SnackbarHostState,
    private val conversation: State<Conversation?>
) : () -> Unit {
    override fun invoke() {
        // The lock check comes first, so a locked group shows the snackbar even for a valid sender
        // id. With no lock and a senderId of zero or below, nothing happens.
        when {
            // showSnackbar is a suspend function, so it has to be launched in the given scope.
            membersLocked -> scope.launch {
                snack.showSnackbar(
                    "群成员信息已隐藏"
                )
            }
            message.senderId > 0L -> nav.push(
                Route.UserProfile(
                    message.senderId,
                    if (conversation.value?.isGroup() == true) conversation.value?.groupId else null
                )
            )
        }
    }
}
