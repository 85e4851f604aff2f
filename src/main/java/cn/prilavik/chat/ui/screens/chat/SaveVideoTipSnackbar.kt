/*
 * Shows a snackbar telling the user the video is being saved.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSaveVideoTip(snack: SnackbarHostState) {
    snack.showSnackbar("正在保存视频…")
}
