/*
 * Shows a confirmation snackbar for the payment password.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState

/**
 * 根据 hasPasswordNow 选择文案并显示 snackbar。
 */
internal suspend fun showPasswordSetSnackbar(snack: SnackbarHostState, hasPasswordNow: Boolean) {
    // True picks the changed text, false the set text; suspends until the snackbar is dismissed.
    snack.showSnackbar(if (hasPasswordNow) "支付密码已修改" else "支付密码已设置")
}
