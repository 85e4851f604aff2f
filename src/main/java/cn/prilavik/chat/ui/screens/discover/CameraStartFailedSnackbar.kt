/*
 * Shows a snackbar saying the camera failed to start; show suspends until it is dismissed.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState

internal class CameraStartFailedSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend fun show() {
        snackbarHostState.showSnackbar("相机启动失败，请稍后重试")
    }
}
