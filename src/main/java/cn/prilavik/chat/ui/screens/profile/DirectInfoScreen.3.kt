/*
 * Dialog confirm handlers for a direct-chat profile screen. Each one calls its setDialogShown
 * helper first, then launches a coroutine on the given scope that calls the users or chat
 * repository on the AppContainer and reports the result through the snackbar. Each handler catches
 * exceptions and shows the exception message, or a fallback text when the message is null. Alias
 * saving and reporting use a MutableState flag to block overlapping runs: it is set before the
 * call and cleared in finally.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.nav.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun confirmAlias(scope: CoroutineScope, dialogShown: MutableState<Boolean>, container: AppContainer, user: User?, snackbar: SnackbarHostState, saving: MutableState<Boolean>, value: String) {
    setDialogShown13(dialogShown, false)
    scope.launch {
        val target = user ?: return@launch
        val trimmed = value.trim()
        // Skips the save while one is running or when the trimmed value equals the current remark,
        // with a null remark treated as empty. For example, a null remark and input "  " trim to
        // "" and nothing is sent.
        if (!saving.value && trimmed != (target.remarkName.orEmpty())) {
            saving.value = true
            try {
                // A blank alias is sent as null rather than as an empty string.
                container.users.setRemark(target.id, trimmed.ifBlank { null })
                snackbar.showSnackbar("备注已保存")
            } catch (e: Exception) {
                snackbar.showSnackbar(e.message ?: "保存failed")
            } finally {
                saving.value = false
            }
        }
    }
}
private fun openDirectChat(user: User?, scope: CoroutineScope, dialogShown: MutableState<Boolean>, container: AppContainer, conversationId: Long, nav: Navigator, snackbar: SnackbarHostState) {
    setDialogShown16(dialogShown, false)
    // The id is read before launching, so a null user throws here on the calling thread, not
    // inside the coroutine.
    val userId = user!!.id
    scope.launch {
        try {
            val cid = container.chat.ensureDirectConversation(userId)
            nav.openChatId(cid)
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "发起对话failed")
        }
    }
}
private fun deleteDirectChat(scope: CoroutineScope, dialogShown: MutableState<Boolean>, container: AppContainer, conversationId: Long, context: Context, nav: Navigator, snackbar: SnackbarHostState) {
    setDialogShown19(dialogShown, false)
    scope.launch {
        try {
            container.chat.deleteConversation(conversationId)
            snackbar.showSnackbar("已删除聊天")
            // Navigates back only after the deletion succeeds; on failure the screen stays and
            // shows the error.
            nav.goBack()
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "删除failed")
        }
    }
}
private fun blockDirectUser(scope: CoroutineScope, dialogShown: MutableState<Boolean>, user: User?, blocked: Boolean, container: AppContainer, context: Context, nav: Navigator, snackbar: SnackbarHostState) {
    setDialogShown22(dialogShown, false)
    scope.launch {
        val target = user ?: return@launch
        try {
            // Sends the inverse of the current blocked flag, so this one handler switches the
            // block state either way.
            container.users.setBlocked(target.id, !blocked)
            snackbar.showSnackbar("cancelled ${target.resolveDisplayName()}")
            nav.goBack()
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "malice操作failed")
        }
    }
}
private fun reportDirectUser(scope: CoroutineScope, reporting: MutableState<Boolean>, reportError: MutableState<String?>, container: AppContainer, user: User?, snackbar: SnackbarHostState, reportDialogShown: MutableState<Boolean>, reason: String, description: String?) {
    // Returns at once when isReporting sees a run in flight. The flag is set before launching and
    // cleared in finally, which also covers the early return for a null user.
    if (isReporting(reporting)) return
    setReporting(reporting, true)
    setReportError(reportError, null)
    scope.launch {
        try {
            val target = user ?: return@launch
            container.users.reportUser(target.id, reason, description?.ifBlank { null })
            // Closes the dialog only on success; on failure it stays open with reportError set, so
            // a retry is possible.
            reportDialogShown.value = false
            snackbar.showSnackbar("已举报")
        } catch (e: Exception) {
            setReportError(reportError, e.message ?: "举报failed")
        } finally {
            setReporting(reporting, false)
        }
    }
}
private fun showFailedNames(scope: CoroutineScope, snackbar: SnackbarHostState, failedCount: Int, names: List<String>) {
    scope.launch {
        // The first message is chosen only when failedCount equals names.size; for example,
        // failedCount 1 with 3 names takes the second branch, which lists the names joined by 、.
        val msg = if (failedCount == names.size) "failed，update后再点＋"
        else "部分failed（失败 ${failedCount}）：${names.joinToString("、")}"
        snackbar.showSnackbar(msg)
    }
}
