/*
 * Shows a snackbar with the count of friends the item was shared with.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.material3.SnackbarHostState

internal suspend fun shareResultSnackbar(
    failedNames: List<String>,
    sent: Int,
    snack: SnackbarHostState,
) {
    // The failed names are joined and appended only when the list is non-empty.
    snack.showSnackbar(
        if (failedNames.isNotEmpty()) {
            "已分享给 $sent 位好友，${failedNames.joinToString("、")} 分享失败"
        } else {
            "已分享给 $sent 位好友"
        },
    )
}
