package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState

// Shown when the camera permission request is denied.
internal suspend fun showCameraPermissionSnackbar(snack: SnackbarHostState) {
    // No action label is given, so the snackbar cannot re-request the permission.
    snack.showSnackbar("请允许相机权限")
}
