/*
 * Shows a snackbar asking the user to allow camera permission.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCameraPermissionSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("请允许相机权限")
}
