/*
 * Shows the nine-image upload limit in a snackbar, suspending until the snackbar is dismissed.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState

/**
 * 用 snackbar 提示最多上传 9 张图片。
 */
internal class ImageLimitSnackbar(
    private val snack: SnackbarHostState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        snack.showSnackbar("最多上传 9 张图片")
    }
}
