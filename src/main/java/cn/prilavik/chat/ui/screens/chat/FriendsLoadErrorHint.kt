/*
 * Renders a lazy-list item that shows the friend-list load error with a retry action. The message
 * comes from loadingError, or from a fixed literal when that is null. Tapping retry launches
 * loadFriends in scope and passes it the shared loading, error, friends and snackbar state.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Friend

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FriendsLoadErrorHint(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val loadingError: MutableState<String?>,
    private val snack: SnackbarHostState,
    private val loading: MutableState<Boolean>,
    private val friends: MutableState<List<Friend>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1684547166,
                changed,
                -1,
                "cn.prilavik.chat.ui.screens.chat.ForwardScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ForwardScreen.kt:213)",
            )
        }
        val message = loadingError.value ?: "\u597d\u53cb\u5217\u8868\u52a0\u8f7d\u5931\u8d25"
        // Rebuild the retry callback only when the scope or container changes
        composer.startReplaceableGroup(353936424)
        // Uses the non-short-circuit or so that both changedInstance checks always run and record
        // their current instance; with || a changed scope would skip the container check.
        val invalid = composer.changedInstance(scope) or composer.changedInstance(container)
        var remembered = composer.rememberedValue()
        // The callback is rebuilt only when scope or container is a different instance. The state
        // holders are not keys, so the remembered lambda keeps the ones it first captured.
        if (invalid || remembered == Composer.Empty) {
            val retry: () -> Unit = {
                scope.launch {
                    loadFriends(container, snack, loading, loadingError, friends)
                }
            }
            remembered = retry
            composer.updateRememberedValue(retry)
        }
        @Suppress("UNCHECKED_CAST")
        val onRetry = remembered as () -> Unit
        composer.endReplaceableGroup()
        ForwardErrorHint(
            message = message,
            onRetry = onRetry,
            composer = composer,
            `$changed` = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
