/*
 * Wraps the report dialog's state holders, coroutine scope, group id and snackbar host into a
 * two-string callback, so a reason and note entered later reach onReportSubmit along with
 * everything captured here.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import kotlinx.coroutines.CoroutineScope

class GroupReportSubmitHandler(
    val scope: CoroutineScope,
    val reportSubmitting: MutableState<Boolean>,
    val reportError: MutableState<String?>,
    val container: AppContainer,
    val groupId: Long,
    val snack: SnackbarHostState,
    val reportOpen: MutableState<Boolean>,
) : (String, String) -> Unit {
    /**
     * Reason comes first and note second, matching the (String, String) order that callers use.
     */
    override fun invoke(reason: String, note: String) {
        onReportSubmit(scope, reportSubmitting, reportError, container, groupId, snack, reportOpen, reason, note)
    }
}
