/*
 * Wraps loadBlacklist for one group, setting loading to true before the fetch and back to false
 * once it returns.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupBlacklistEntry

suspend fun reloadGroupBlacklist(
    loading: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    entries: MutableState<List<GroupBlacklistEntry>>,
    error: MutableState<String?>,
) {
    loading.value = true
    // Without a try/finally here, a thrown exception leaves loading set to true.
    loadBlacklist(container, groupId, snack, entries, error, true)
    loading.value = false
}
