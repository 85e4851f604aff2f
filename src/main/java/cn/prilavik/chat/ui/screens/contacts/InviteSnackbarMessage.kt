/*
 * Shows one snackbar message and suspends until the snackbar is dismissed.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState

/** 显示提示消息 */
internal suspend fun showInviteMessage(snack: SnackbarHostState, message: String) {
    snack.showSnackbar(message)
}
