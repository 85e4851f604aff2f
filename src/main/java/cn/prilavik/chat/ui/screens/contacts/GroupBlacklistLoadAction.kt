/*
 * Initial-load action: raises the loading flag, hands the fetch into entries and error to
 * loadBlacklist for this group, then lowers the flag.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupBlacklistEntry
import kotlinx.coroutines.CoroutineScope

internal class GroupBlacklistLoadAction(
    private val loading: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val snack: SnackbarHostState,
    private val entries: MutableState<List<GroupBlacklistEntry>?>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the call so observers of loading see true for the whole load, and cleared
        // only after loadBlacklist returns.
        loading.value = true
        loadBlacklist(container, groupId, snack, entries, error, true)
        loading.value = false
    }
}
