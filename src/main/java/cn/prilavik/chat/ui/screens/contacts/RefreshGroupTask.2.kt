package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail

private class RefreshGroupTask(
    private val refreshing: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val snack: SnackbarHostState,
    private val detail: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
) {
    /**
     * Runs the same load as LoadGroupTask but drives the refreshing flag, so the two states stay
     * separate.
     */
    suspend fun invoke() {
        refreshing.value = true
        load(container, groupId, snack, detail, error, true)
        refreshing.value = false
    }

}
