/*
 * Renders the security tab of profile editing as three tappable rows, for email, login password
 * and payment password, separated by dividers. Each row's click only sets its dialog flag to true,
 * and this composable never resets those flags. Titles and badges are recomputed from userState on
 * each recomposition.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.theme.green
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textSecondary

/** 安全子页 */
@Composable
internal fun EditProfileSecurityContent(
    userState: State<User?>,
    showEmailDialog: MutableState<Boolean>,
    showLoginPasswordDialog: MutableState<Boolean>,
    showPaymentPasswordDialog: MutableState<Boolean>,
) {
    Column {
        val user = userState.value
        // A null or blank email gives the bind title and no badge. Otherwise the badge follows
        // emailVerified, and a null value counts as unverified.
        SecurityRow(Icons.Filled.AlternateEmail,
            if (user?.email.isNullOrBlank()) "绑定邮箱" else "更换邮箱",
            user?.email?.takeIf { it.isNotBlank() } ?: "绑定后可用于找回账号",
            if (user?.email.isNullOrBlank()) null
            else (if (user?.emailVerified == true) "已验证" to green else "未验证" to orange),
        ) { showEmailDialog.value = true }
        SecurityDivider()
        // This badge is fixed and never depends on the user.
        SecurityRow(Icons.Filled.Lock, "修改登录密码", "建议定期更换，保护账号安全", "已设置" to textSecondary) {
            showLoginPasswordDialog.value = true
        }
        SecurityDivider()
        // A null user or a null flag gives the set-password title with the orange unset badge.
        SecurityRow(Icons.Filled.Payments,
            if (userState.value?.hasPaymentPassword == true) "修改支付密码" else "设置支付密码",
            "6 位数字，用于购买靓号等确认",
            if (userState.value?.hasPaymentPassword == true) "已设置" to green else "未设置" to orange,
        ) { showPaymentPasswordDialog.value = true }
    }
}
