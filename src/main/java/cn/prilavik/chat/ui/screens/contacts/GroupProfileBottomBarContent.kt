/*
 * Builds the group profile's bottom bar, which appears only after details have loaded and when the
 * viewer is not banned. It wires share, edit and chat actions into ProfileBottomBar. Share sets a
 * shared flag, and edit pushes the group edit route. Chat opens the existing conversation, or
 * shows a snackbar saying that none exists. The remembered lambdas call companion helpers and pass
 * in only the values each one needs.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupProfileBottomBarContent(
    private val detail: GroupDetail?,
    private val banned: Boolean,
    private val isManager: Boolean,
    private val nav: Navigator,
    private val groupId: Long,
    private val conversation: Conversation?,
    private val scope: CoroutineScope,
    private val shareOpen: MutableState<Boolean>,
    private val snack: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        // If details are null there is nothing to act on, and a banned viewer gets no bar. In
        // either case nothing is emitted.
        if (detail != null && !banned) {
            ProfileBottomBar(
                canEdit = isManager,
                onShare =
                    remember {
                        { shareOpen.value = true }
                    },
                onEdit =
                    remember(nav, groupId) {
                        { groupEditClick(nav, groupId) }
                    },
                onChatOrSession =
                    remember(conversation, nav, scope) {
                        {
                            chatOrSessionClick(
                                conversation = conversation,
                                nav = nav,
                                scope = scope,
                                snack = snack,
                            )
                        }
                    },
            )
        }
    }

    companion object {
        private fun groupEditClick(
            nav: Navigator,
            groupId: Long,
        ) {
            nav.push(Route.GroupEdit(groupId = groupId))
        }

        private fun chatOrSessionClick(
            conversation: Conversation?,
            nav: Navigator,
            scope: CoroutineScope,
            snack: SnackbarHostState,
        ) {
            if (conversation != null) {
                nav.push(route = Route.Chat(conversationId = conversation.id))
            } else {
                // showSnackbar suspends, so it runs in a launched coroutine and the click handler
                // itself stays non-suspending.
                scope.launch { ->
                    snack.showSnackbar(message = "你还没有该群的会话")
                }
            }
        }
    }
}
