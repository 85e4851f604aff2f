/*
 * Wraps a full reload of the invite screen as a Function0<Unit>, so an instance can be passed
 * anywhere a no-argument callback is expected. Each call launches loadAllWithLoading in the given
 * scope, using the state holders captured at construction.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.data.model.InviteSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InviteScreenRefreshAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val summary: MutableState<InviteSummary?>,
    private val error: MutableState<String?>,
    private val records: MutableState<List<InviteRecord>>,
    private val hasMore: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // launch returns at once, so invoke never blocks its caller. The reload runs as its own
        // coroutine, tied to the lifetime of scope.
        scope.launch {
            loadAllWithLoading(
                loading = loading,
                container = container,
                snack = snack,
                summary = summary,
                error = error,
                records = records,
                hasMore = hasMore,
            )
        }
    }
}
