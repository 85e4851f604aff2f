/*
 * Shows one fixed snackbar message, suspending until it is dismissed.
 */
package cn.prilavik.chat.ui.screens.meeting

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMicPermissionDeniedSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("需要麦克风权限才能开麦")
}
