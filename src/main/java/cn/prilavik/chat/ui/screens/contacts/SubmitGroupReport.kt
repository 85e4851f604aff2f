/*
 * Reports a group through the social API and turns the result into dialog state. Success, or an
 * already-reported code, closes the dialog and shows a snackbar. Any other failure keeps the
 * dialog open with an error message.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ApiException

internal suspend fun submitGroupReport(
    container: AppContainer,
    groupId: Long,
    reason: String,
    note: String,
    snack: SnackbarHostState,
    reportOpen: MutableState<Boolean>,
    reportError: MutableState<String?>,
    reportSubmitting: MutableState<Boolean>,
) {
    try {
        container.social.reportGroup(groupId, reason, note)
        reportOpen.value = false
        snack.showSnackbar("已提交，我们会尽快处理")
    } catch (e: ApiException) {
        if (e.code == "ALREADY_REPORTED") {
            reportOpen.value = false
            snack.showSnackbar("你已经举报过了")
        } else {
            reportError.value = e.message
        }
    } catch (e: Exception) {
        reportError.value = e.message ?: "举报失败，请稍后重试"
    } finally {
        // This runs on every path. On success it runs only after showSnackbar returns, because
        // that call suspends until the snackbar is dismissed.
        reportSubmitting.value = false
    }
}
