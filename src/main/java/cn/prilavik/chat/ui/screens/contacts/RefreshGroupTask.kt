/*
 * Holds two suspend tasks that set a refreshing flag, run a loader with its final argument set to
 * true, then clear the flag. One task loads group info and join requests; the other loads only the
 * group profile.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState

/** load detail and join requests, refresh true then finish */
internal class RefreshGroupTask(
    private val refreshing: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val appState: AppState,
    private val snack: SnackbarHostState,
    private val detail: MutableState<GroupDetail?>,
    private val joinRequests: MutableState<List<GroupJoinRequest>>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        refreshing.value = true
        loadGroupInfo(
            container, groupId, appState, snack,
            detail, joinRequests, error, true,
        )
        // Only reached if loadGroupInfo returns normally; if it throws or the coroutine is
        // cancelled, refreshing stays true.
        refreshing.value = false
    }
}

internal class RefreshGroupProfileTask(
    private val refreshing: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val snack: SnackbarHostState,
    private val detail: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
) {
    /**
     * Not declared as an operator, unlike RefreshGroupTask.invoke, so callers must call invoke()
     * by name.
     */
    suspend fun invoke() {
        refreshing.value = true
        loadGroupProfile(container, groupId, snack, detail, error, true)
        refreshing.value = false
    }

}
