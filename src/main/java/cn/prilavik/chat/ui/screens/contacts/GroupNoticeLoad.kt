/*
 * Runs an explicit load of the group notice with forceActive = true, and raises the loading flag
 * around the call.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail

/** loading 标志在加载前置位、完成后清除。 */
internal class GroupNoticeLoad(
    private val loading: MutableState<Boolean>,
    private val container: AppContainer,
    private val groupId: Long,
    private val snack: SnackbarHostState,
    private val detail: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The flag is set before the suspend call, so the UI can show progress for the whole time
        // loadGroupNotice is suspended.
        loading.value = true
        loadGroupNotice(
            container,
            groupId,
            snack,
            detail,
            error,
            forceActive = true
        )
        loading.value = false
    }
}
