package cn.prilavik.chat.ui.screens.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.prilavik.chat.data.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Send-code and submit actions of the forgot-password flow. The state holders are created by
// ForgotPasswordScreen and passed in here.

// Requests an e-mail code unless a request is running or the resend countdown is still active.
private fun sendCode(
    emailRegex: Regex,
    scope: CoroutineScope,
    sendingState: MutableState<Boolean>,
    countingState: MutableIntState,
    emailState: MutableState<String>,
    emailErrorState: MutableState<String?>,
    container: AppContainer,
    snack: SnackbarHostState,
    codeErrorState: MutableState<String?>,
) {
    var sending by sendingState
    var counting by countingState
    val email by emailState
    var emailError by emailErrorState
    var codeError by codeErrorState
    // Rejects taps while a request is in flight and while the countdown is above 0.
    if (sending || counting > 0) return
    if (!emailRegex.matches(email.trim())) {
        emailError = "请输入正确的邮箱地址"
        return
    }
    emailError = null
    // Set before launching so a second tap, arriving before the coroutine runs, is rejected.
    sending = true
    scope.launch {
        try {
            container.auth.emailCode(email.trim())
            // The countdown starts only after a successful send, so a failed request can be
            // retried at once.
            counting = 60
            snack.showSnackbar("验证码已发送，请查收邮箱")
        } catch (e: Exception) {
            codeError = e.message ?: "验证码发送失败，请稍后重试"
        } finally {
            sending = false
        }
    }
}

// Validates every field and, when all are valid, resets the password and goes back.
internal fun submit(
    emailRegex: Regex,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    emailState: MutableState<String>,
    emailErrorState: MutableState<String?>,
    codeState: MutableState<String>,
    codeErrorState: MutableState<String?>,
    passwordState: MutableState<String>,
    passwordErrorState: MutableState<String?>,
    confirmState: MutableState<String>,
    confirmErrorState: MutableState<String?>,
    container: AppContainer,
    snack: SnackbarHostState,
    onBack: () -> Unit,
) {
    var loading by loadingState
    val email by emailState
    var emailError by emailErrorState
    val code by codeState
    var codeError by codeErrorState
    val password by passwordState
    var passwordError by passwordErrorState
    val confirm by confirmState
    var confirmError by confirmErrorState
    if (loading) return
    // Every field is checked rather than stopping at the first failure, so all errors show
    // together.
    emailError = when {
        email.isBlank() -> "请输入邮箱地址"
        !emailRegex.matches(email.trim()) -> "请输入正确的邮箱地址"
        else -> null
    }
    codeError = when {
        code.isBlank() -> "请输入邮箱验证码"
        !Regex("^\\d{6}$").matches(code) -> "验证码为 6 位数字"
        else -> null
    }
    passwordError = when {
        // Accepted length is 6 to 32 inclusive, counted in UTF-16 chars.
        password.length < 6 -> "密码至少 6 位"
        password.length > 32 -> "密码最多 32 位"
        else -> null
    }
    confirmError = if (confirm != password) "两次输入的密码不一致" else null
    if (emailError != null || codeError != null || passwordError != null || confirmError != null) {
        return
    }
    // Set synchronously so repeated taps cannot start a second reset.
    loading = true
    scope.launch {
        try {
            container.auth.resetPassword(email.trim(), code.trim(), password)
            snack.showSnackbar("密码已重置，请用新密码登录")
            // showSnackbar suspends until the message is dismissed or times out, so navigation
            // back happens only after the user has seen the confirmation.
            onBack()
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "重置失败，请稍后重试")
        } finally {
            loading = false
        }
    }
}
