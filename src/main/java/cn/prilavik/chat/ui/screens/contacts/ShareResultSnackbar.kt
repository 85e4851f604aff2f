/*
 * Shows one snackbar summarising a share to several friends.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material3.SnackbarHostState

/** 一次性分享的结果提示：全部成功/部分失败 + 失败昵称。 */
internal suspend fun showShareResult(failedNames: List<String>, sent: Int, snack: SnackbarHostState) {
    // Failed names are joined with "、". For example, sent 3 with failures ["A","B"] gives "已分享给 3
    // 位好友，A、B 分享失败".
    val text = if (failedNames.isNotEmpty()) {
        "已分享给 $sent 位好友，${failedNames.joinToString("、")} 分享失败"
    } else {
        "已分享给 $sent 位好友"
    }
    snack.showSnackbar(text)
}
