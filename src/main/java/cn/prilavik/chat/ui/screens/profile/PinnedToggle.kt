/*
 * Adapts the pinned switch's callback to a function object. Each call sends the new value, plus
 * the scope, state, container, conversation id and snackbar fixed at construction, to
 * changePinned.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer

import kotlinx.coroutines.CoroutineScope

/** Switch handler that forwards the new pinned value to changePinned. */
internal class PinnedToggle(
        private val scope: CoroutineScope,
        private val toggling: MutableState<Boolean>,
        private val pinned: MutableState<Boolean>,
        private val container: AppContainer,
        private val conversationId: Long,
        private val snack: SnackbarHostState,
) : (Boolean) -> Unit {
        override fun invoke(it: Boolean) {
                // This class never writes pinned itself. Updating it is left to changePinned.
                changePinned(scope, toggling, pinned, container, conversationId, snack, it)
        }
}
