/*
 * Same sequence as the load action, but it brackets the loadBlacklist call with the separate
 * refreshing flag, so which flag is true tells a refresh from a first load.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupBlacklistEntry
import kotlinx.coroutines.CoroutineScope

internal class GroupBlacklistRefreshAction(
    private val refreshing: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val snack: SnackbarHostState,
    private val entries: MutableState<List<GroupBlacklistEntry>?>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The loadBlacklist arguments match the load action's, including true, so only the flag
        // being set differs.
        refreshing.value = true
        loadBlacklist(container, groupId, snack, entries, error, true)
        refreshing.value = false
    }
}
