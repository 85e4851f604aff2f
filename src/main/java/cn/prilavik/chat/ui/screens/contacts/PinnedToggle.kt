/*
 * Wraps a conversation's pin-switch callback as a function object usable wherever a (Boolean) ->
 * Unit is expected.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class PinnedToggle(
    private val conversation: Conversation,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val appState: AppState,
) : (Boolean) -> Unit {
    /**
     * Each call passes the captured conversation, scope, container, snackbar and app state, plus
     * the checked flag, to setPinned.
     */
    override fun invoke(checked: Boolean) {
        setPinned(conversation, scope, container, snack, appState, checked)
    }
}
