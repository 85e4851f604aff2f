/*
 * Sets the loading flag, runs loadGroupQr for the given group with the detail and error states,
 * then clears the flag once that suspend call returns.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail

suspend fun loadGroupQrState(
    loading: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    detail: MutableState<GroupDetail?>,
    error: MutableState<String?>,
) {
    loading.value = true
    loadGroupQr(container, groupId, detail, error)
    loading.value = false
}
