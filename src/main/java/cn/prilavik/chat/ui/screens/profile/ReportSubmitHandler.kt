/*
 * Wraps submitReport as a (reason, note) callback for the report dialog. The scope, the three
 * dialog states, the container, the peer and the snackbar host are fixed at construction. Each
 * submission adds the reason and note chosen at that moment.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User
import kotlinx.coroutines.CoroutineScope

// Submit handler of the report dialog; receives the chosen reason and the note.
class ReportSubmitHandler(
    val scope: CoroutineScope,
    val reportSubmitting: MutableState<Boolean>,
    val reportError: MutableState<String?>,
    val container: AppContainer,
    val user: User?,
    val snack: SnackbarHostState,
    val reportOpen: MutableState<Boolean>,
) : (String, String) -> Unit {

    override fun invoke(reason: String, note: String) {
        return submitReport(scope, reportSubmitting, reportError, container, user, snack, reportOpen, reason, note)
    }
}
