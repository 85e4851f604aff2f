/*
 * Sends one report about the peer and shows the result in the report dialog's shared state. On
 * success, or on an ALREADY_REPORTED API error, the dialog closes and a snackbar appears. Any
 * other failure leaves the dialog open with a message in reportError. The outer finally always
 * clears reportSubmitting, even if the coroutine is cancelled while showSnackbar suspends.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.User
import kotlinx.coroutines.CoroutineScope

// Sends a report about the peer and updates the report dialog state.
internal class SubmitUserReport(
    val container: AppContainer,
    val peer: User?,
    val reason: String,
    val note: String,
    val snack: SnackbarHostState,
    val reportOpen: MutableState<Boolean>,
    val reportError: MutableState<String?>,
    val reportSubmitting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            try {
                // A null peer throws NullPointerException here before any request is sent. The
                // generic Exception branch catches it, and reportError gets its message or the
                // fallback text.
                container.social.reportUser(peer!!.id, reason, note)
                // The dialog closes before showSnackbar, which suspends until the snackbar is
                // dismissed.
                reportOpen.value = false
                snack.showSnackbar("\u5df2\u63d0\u4ea4\uff0c\u6211\u4eec\u4f1a\u5c3d\u5feb\u5904\u7406")
            } catch (e: ApiException) {
                // A repeated report closes the dialog instead of showing an error.
                if (e.code == "ALREADY_REPORTED") {
                    reportOpen.value = false
                    snack.showSnackbar("\u4f60\u5df2\u7ecf\u4e3e\u62a5\u8fc7\u4e86")
                } else {
                    reportError.value = e.message
                }
            } catch (e: Exception) {
                reportError.value = e.message ?: "\u4e3e\u62a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
            }
        } finally {
            reportSubmitting.value = false
        }
    }
}
