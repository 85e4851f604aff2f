/*
 * Runs one suspending group-profile load for a given group id, with the loading flag raised before
 * loadGroupProfile is called and lowered after it returns, and the snackbar host passed through.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail

internal class LoadGroupTask(
    private val loading: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val snack: SnackbarHostState,
    private val detail: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
) {
    suspend fun invoke() {
        loading.value = true
        loadGroupProfile(container, groupId, snack, detail, error, true)
        loading.value = false
    }

}
