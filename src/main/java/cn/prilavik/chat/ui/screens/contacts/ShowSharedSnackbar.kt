/*
 * Shows a snackbar with how many friends a share reached, naming any failed friends joined by 、,
 * and suspends until the snackbar is dismissed.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSharedSnackbar(failedNames: List<String>, sent: Int, snack: SnackbarHostState) {
    val message = if (failedNames.isNotEmpty()) {
        val failed = failedNames.joinToString("、")
        "已分享给 $sent 位好友，$failed 分享失败"
    } else {
        "已分享给 $sent 位好友"
    }
    snack.showSnackbar(message = message)
}
