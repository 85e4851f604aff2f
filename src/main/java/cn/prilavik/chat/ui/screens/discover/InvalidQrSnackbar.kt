/*
 * Shows a snackbar rejecting a QR code as invalid, suspending until dismissed.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState

internal class InvalidQrSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend fun show() {
        snackbarHostState.showSnackbar("不是有效的橘子聊二维码")
    }
}
