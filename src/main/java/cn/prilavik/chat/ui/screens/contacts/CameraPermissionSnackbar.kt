/*
 * Shows a snackbar with a fixed prompt and suspends until it is dismissed.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCameraPermissionSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar(message = "请允许相机权限")
}
