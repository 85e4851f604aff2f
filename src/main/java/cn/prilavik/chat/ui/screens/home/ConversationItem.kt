/*
 * Renders one conversation of a lazy list as a ConversationRow and wires its gestures to shared
 * screen state and chat calls. The caller passes the item scope and an index, and invoke reads the
 * conversation, the current user and any stored draft before building remembered callbacks. A
 * click pushes the chat route, while long press and delete only store the conversation in shared
 * state for other UI to act on. Pin and mute launch coroutines on the given scope and report
 * failures through the snackbar host.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 会话列表项。点击进入会话、长按选中操作对象；置顶与免打扰在协程中执行，
 * 失败时弹出提示。
 */
class ConversationItem(
    private val items: List<Conversation>,
    private val navigator: Navigator,
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val container: AppContainer,
    private val meState: State<User?>,
    private val draftsState: MutableState<Map<Long, String>>,
    private val actionConversationState: MutableState<Conversation?>,
    private val snackState: SnackbarHostState,
    private val deleteTargetState: MutableState<Conversation?>,
) {

    /**
     * The opt-in is needed because animateItemPlacement, used through the item scope below, is
     * experimental.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The index must be valid for items; an out-of-range index throws.
        val c = items[i]
        val me = meState.value
        val draft = draftsState.value[c.id]
        // With no user loaded, meId falls back to 0L, and draft is null when no draft is stored
        // for this id.
        ConversationRow(
            conversation = c,
            meId = me?.id ?: 0L,
            draft = draft,
            onClick = remember(navigator, c) { { navigator.push(Route.Chat(c.id)) } },
            onLongClick = remember(haptic, c) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    actionConversationState.value = c
                }
            },
            onTogglePin = remember(coroutineScope, container, c) {
                {
                    coroutineScope.launch {
                        try {
                            // Sends the opposite of the captured flag, so pinned = true sends
                            // false; because c is a remember key, a changed conversation gets a
                            // new lambda.
                            container.chat.setPinned(c.id, !c.pinned)
                        } catch (t: Throwable) {
                            // A throwable without a message shows the fixed fallback text.
                            snackState.showSnackbar(t.message ?: "操作失败")
                        }
                    }
                }
            },
            onToggleMute = remember(coroutineScope, container, c) {
                {
                    coroutineScope.launch {
                        try {
                            container.chat.setMuted(c.id, !c.muted)
                        } catch (t: Throwable) {
                            snackState.showSnackbar(t.message ?: "操作失败")
                        }
                    }
                }
            },
            onDelete = remember(c) { { deleteTargetState.value = c } },
            modifier = with(scope) {
                Modifier.animateItemPlacement(
                    animationSpec = spring(
                        stiffness = Spring.StiffnessMediumLow,
                    ),
                )
            },
        )
    }
}
