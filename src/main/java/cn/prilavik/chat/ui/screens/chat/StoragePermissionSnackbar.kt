/*
 * Shows a snackbar asking the user to allow storage permission before saving.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun showStoragePermissionSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("请允许存储权限后再保存")
}
