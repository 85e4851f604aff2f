/*
 * Sends a report about a user through the social API and shows the result in dialog, error and
 * snackbar state, clearing the submitting flag on every exit.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ApiException

internal class ReportUserSubmit(
    private val container: AppContainer,
    private val userId: Long,
    private val reason: String,
    private val note: String,
    private val snack: SnackbarHostState,
    private val reportOpen: MutableState<Boolean>,
    private val reportError: MutableState<String?>,
    private val reportSubmitting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            container.social.reportUser(userId, reason, note)
            reportOpen.value = false
            // The dialog closes first, because showSnackbar suspends until the message is
            // dismissed.
            snack.showSnackbar("已提交，我们会尽快处理")
        } catch (e: ApiException) {
            // A duplicate report is treated like a successful one.
            if (e.code == "ALREADY_REPORTED") {
                reportOpen.value = false
                snack.showSnackbar("你已经举报过了")
            } else {
                // Other API errors keep the dialog open and show their message inside it.
                reportError.value = e.message
            }
        } catch (e: Exception) {
            reportError.value = e.message ?: "举报失败，请稍后重试"
        } finally {
            // Runs on every exit path, so the submit control never stays in its submitting state.
            reportSubmitting.value = false
        }
    }
}
