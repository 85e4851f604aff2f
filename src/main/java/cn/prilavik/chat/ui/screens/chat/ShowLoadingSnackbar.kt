/*
 * Shows a snackbar asking the user to wait while the conversation loads; invoke suspends until it
 * is dismissed.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState

internal class ShowLoadingSnackbar(private val snack: SnackbarHostState) {
    suspend operator fun invoke() { snack.showSnackbar("会话加载中，请稍候") }
}
