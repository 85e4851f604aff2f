/*
 * Suspends while one fixed snackbar message shows, until it is dismissed.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.material3.SnackbarHostState

internal suspend fun showProjectionCancelledSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("已取消屏幕共享授权")
}
