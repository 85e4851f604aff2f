/*
 * Renders the registration form and drives sign-up through container.auth. Each field's text and
 * error message is held in remembered Compose state, and editing a field clears its error. An
 * optional email step appears only when the public config enables email verification. That step
 * has its own send-code flow with a 60-second resend countdown. Submitting checks the duplicate
 * guard, then agreement, then local validation, before calling register on a coroutine scope tied
 * to the composable.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ApiException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ==================== 注册 ====================

@Composable
fun RegisterScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onRegistered: (privacyPurpose: String) -> Unit
) {
    // Raw user input is stored untrimmed; only email is trimmed when validated and sent.
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }

    // A null value means the field has no error; the text field shows any non-null message under
    // it.
    var nicknameError by remember { mutableStateOf<String?>(null) }
    var passwordError by remember { mutableStateOf<String?>(null) }
    var confirmPasswordError by remember { mutableStateOf<String?>(null) }
    var emailError by remember { mutableStateOf<String?>(null) }
    var emailCodeError by remember { mutableStateOf<String?>(null) }

    // isSubmitting 防重复提交，所有提交入口（按钮 / 软键盘完成键）都检查它。
    var isSubmitting by remember { mutableStateOf(false) }

    // Seconds left before a code can be requested again; 0 means the resend button is available.
    var countdown by remember { mutableIntStateOf(0) }
    var sendingCode by remember { mutableStateOf(false) }

    // 用户协议与隐私政策：同意后才允许注册。
    var agreed by remember { mutableStateOf(false) }
    // Set only by a submit attempt without agreement, so the checkbox is not flagged before the
    // user tries to register.
    var agreementHint by remember { mutableStateOf(false) }

    // 公开配置：邮箱验证开关动态展示。
    val cfgState = rememberPublicConfig(container)
    // Read on every recomposition, so the email fields and email validation follow the config as
    // it loads or changes.
    val emailEnabled = cfgState.value.emailVerificationEnabled

    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // Checks the email format before any network call, so a malformed address never reaches the
    // server.
    fun sendCode() {
        if (!emailEnabled) return
        if (!Validator.isEmailFormat(email.trim())) {
            emailError = "请输入正确的邮箱地址"
            return
        }
        emailError = null
        emailCodeError = null
        sendingCode = true
        scope.launch {
            try {
                container.auth.emailCode(email.trim())
                countdown = 60
                // Runs as a separate coroutine because showSnackbar suspends until the snackbar is
                // dismissed; the countdown keeps ticking meanwhile, 60 to 0 over about 60 seconds.
                scope.launch {
                    while (countdown > 0) {
                        delay(1000)
                        countdown--
                    }
                }
                snack.showSnackbar("验证码已发送，请查收邮箱")
            } catch (e: ApiException) {
                emailCodeError = e.message
            } catch (e: Exception) {
                emailCodeError = "验证码发送失败，请稍后重试"
            } finally {
                sendingCode = false
            }
        }
    }

    // Assigns every error before returning, so all invalid fields are flagged in one pass instead
    // of stopping at the first.
    fun validateAll(): Boolean {
        nicknameError = when {
            nickname.isBlank() -> "请输入昵称"
            // The limit counts trimmed text, so "  abc  " has length 3, while a nickname of only
            // spaces fails isBlank.
            nickname.trim().length > 20 -> "昵称最多 20 个字符"
            else -> null
        }
        passwordError = when {
            // Password length is checked untrimmed, so "abc" (3) and a 33-character value both
            // fail, and surrounding spaces count.
            password.length < 6 -> "密码至少 6 位"
            password.length > 32 -> "密码最多 32 位"
            else -> null
        }
        confirmPasswordError = if (confirmPassword != password) "两次输入的密码不一致" else null
        if (emailEnabled) {
            emailError = when {
                email.isBlank() -> "请输入邮箱地址"
                !Validator.isEmailFormat(email.trim()) -> "请输入正确的邮箱地址"
                else -> null
            }
            emailCodeError = when {
                emailCode.isBlank() -> "请输入邮箱验证码"
                // Matched against the untrimmed code, so " 123456" fails; exactly six
                // ASCII-or-Unicode digits pass.
                !Regex("^\\d{6}$").matches(emailCode) -> "验证码为 6 位数字"
                else -> null
            }
        }
        // When email is disabled, leftover email errors are ignored, so registration does not
        // depend on hidden fields.
        return nicknameError == null && passwordError == null && confirmPasswordError == null &&
            (!emailEnabled || (emailError == null && emailCodeError == null))
    }

    fun submitRegister() {
        // Checked before anything else, so a second tap while a request is in flight has no
        // effect.
        if (isSubmitting) return // 已有提交进行中，丢弃重复点击
        if (!agreed) {
            agreementHint = true
            scope.launch { snack.showSnackbar("请先阅读并同意用户协议和隐私政策") }
            return
        }
        if (!validateAll()) return
        // Set only after validation passes, so a failed check never locks the button.
        isSubmitting = true
        scope.launch {
            try {
                // With email verification off, empty strings are sent for both email and code.
                container.auth.register(
                    password, nickname, if (emailEnabled) email.trim() else "",
                    if (emailEnabled) emailCode else "",
                    inviteCode
                )
            } catch (e: ApiException) {
                // An EMAIL_TAKEN response is shown on the email field; any other API error goes to
                // the snackbar.
                if (e.code == "EMAIL_TAKEN") emailError = "该邮箱已绑定其他账号"
                else snack.showSnackbar(e.message)
            } catch (e: Exception) {
                snack.showSnackbar("网络异常，请稍后重试")
            } finally {
                isSubmitting = false
            }
        }
    }

    AuthScaffold(onBack = onBack, title = "注册", snackbarHostState = snack) {
        SimpleTextField(nickname, { nickname = it; nicknameError = null },
            "昵称（最多 20 字，注册后不可修改）",
            "做一份倔强，就不会他察",
            error = nicknameError, imeAction = ImeAction.Next)
        SimpleTextField(password, { password = it; passwordError = null }, "密码",
            "6-32 位", true,
            error = passwordError, imeAction = ImeAction.Next)
        // The keyboard's Done key submits from here only when no email fields follow.
        SimpleTextField(confirmPassword, { confirmPassword = it; confirmPasswordError = null },
            "确认密码", "再次输入密码", true, error = confirmPasswordError,
            imeAction = if (emailEnabled) ImeAction.Next else ImeAction.Done,
            onDone = { if (!emailEnabled) submitRegister() })

        if (emailEnabled) {
            SimpleTextField(email, { email = it; emailError = null }, "邮箱",
                "name@example.com", error = emailError, imeAction = ImeAction.Next)
            SimpleTextField(emailCode, { emailCode = it; emailCodeError = null }, "邮箱验证码",
                "6 位验证码", error = emailCodeError, keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next, trailingContent = {
                    TextButton(
                        onClick = { sendCode() },
                        enabled = countdown == 0 && !sendingCode
                    ) {
                        // A spinner shows while the request runs; otherwise the label counts down,
                        // e.g. "42s 后重发", then returns to the get-code text.
                        if (sendingCode) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Text(if (countdown > 0) "${countdown}s 后重发" else "获取验证码")
                    }
                })
            Spacer(Modifier.height(12.dp))
        }

        // 邀请码（选填）
        SimpleTextField(inviteCode, { inviteCode = it }, "邀请码（选填）",
            "有邀请码可填，获得服务器空间与投票权",
            imeAction = ImeAction.Done, onDone = { submitRegister() })

        Spacer(Modifier.height(16.dp))
        // 用户协议与隐私政策：勾选同意后才可注册。
        AgreementCheckRow(
            checked = agreed,
            selfError = agreementHint && !agreed,
            onToggle = { agreed = it; if (it) agreementHint = false },
            contentDescription = "我已阅读并同意用户协议和隐私政策"
        )
        Spacer(Modifier.height(24.dp))
        // The click still passes through submitRegister's guard, so the loading state and the
        // duplicate-submit check stay in step.
        PrimaryButton("注册", isLoading = isSubmitting) { submitRegister() }
        Spacer(Modifier.height(32.dp))
    }
}
