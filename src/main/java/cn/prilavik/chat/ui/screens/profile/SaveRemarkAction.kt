/*
 * Sends the remark to the social service. The local remark changes only after that call returns,
 * and either outcome is reported in a snackbar.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User

/** Save the display remark. */
internal suspend fun saveRemarkAction(
    container: AppContainer,
    peer: User?,
    value: String,
    snack: SnackbarHostState,
    remark: MutableState<String>,
) {
    // A null peer makes !! throw inside runCatching, so it takes the failure path.
    runCatching { container.social.updateRemark(peer!!.id, value) }.onSuccess {
        remark.value = value
        snack.showSnackbar("备注已保存")
    }.onFailure { snack.showSnackbar(it.message ?: "保存失败") }
}
