/*
 * Loads one user's profile, optionally in a group's context, into Compose state, with a loading
 * flag raised around the call to load.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.UserDetail

internal class UserProfileLoad(
    private val container: AppContainer,
    private val userId: Long,
    private val groupId: Long?,
    private val detail: MutableState<UserDetail?>,
    private val remark: MutableState<String>,
    private val blocked: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Set before load so the screen shows progress while the request runs.
        loading.value = true
        load(
            container = container,
            userId = userId,
            groupId = groupId,
            detail = detail,
            remark = remark,
            blocked = blocked,
            error = error,
        )
        // Cleared only when load returns normally.
        loading.value = false
    }
}
