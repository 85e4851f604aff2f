package cn.prilavik.chat.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.AppException
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.ResetPasswordRequest
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.theme.getBg
import cn.prilavik.chat.ui.theme.getDanger
import cn.prilavik.chat.ui.theme.getOrange
import cn.prilavik.chat.ui.theme.getTextMain
import cn.prilavik.chat.ui.theme.getTextSecondary

import kotlinx.coroutines.launch

// Forgot-password screen: the user requests an e-mail verification code, then sets a new password.
@Composable
fun ForgotPasswordScreen(container: AppContainer, onBack: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var emailError by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var confirmError by remember { mutableStateOf<String?>(null) }
    var passwordError by remember { mutableStateOf<String?>(null) }
    var passwordVisible by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var countdown by remember { mutableIntStateOf(0) }
    var codeError by remember { mutableStateOf<String?>(null) }
    var publicConfig by remember { mutableStateOf<PublicConfig?>(null) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val emailRegex = remember { Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$") }

    LaunchedEffect(Unit) {
        // A failed config fetch is ignored. publicConfig then stays null and the screen behaves as
        // if email verification is off.
        runCatching { container.auth.publicConfig() }.onSuccess { publicConfig = it }
    }

    // Null (not loaded yet, or the load failed) counts as disabled, so the send-code button is
    // inert until the config says true.
    val emailEnabled = publicConfig?.emailVerificationEnabled == true

    // Keyed on countdown, so each decrement restarts this effect: every run waits one second and
    // lowers the value by one. Setting 60 gives 60 ticks, and the chain stops at 0.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            kotlinx.coroutines.delay(1000)
            countdown -= 1
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snack) },
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .background(getBg()),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text("忘记密码", color = getTextMain(), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    text = if (emailEnabled) "输入绑定邮箱并获取验证码，验证通过后可设置新密码" else "当前未开启邮箱验证，请联系客服找回密码",
                    color = getTextSecondary(),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(24.dp))

                AppTextField(
                    value = email,
                    onValueChange = { email = it.trim(); emailError = null },
                    label = "绑定邮箱",
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                )
                if (emailError != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(emailError!!, color = getDanger(), fontSize = 12.sp)
                }

                Spacer(Modifier.height(14.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f)) {
                        AppTextField(
                            value = code,
                            onValueChange = {
                                val normalized = it.filter { ch -> ch.isDigit() }.take(6)
                                code = normalized
                                codeError = null
                            },
                            label = "邮箱验证码",
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // The sending state takes precedence over the countdown label. The countdown
                    // is only set after a send succeeds.
                    val btnText = when {
                        sending -> "发送中…"
                        countdown > 0 -> "${countdown}s"
                        else -> "获取验证码"
                    }
                    // Clickable only when verification is enabled, no send is in flight, and the
                    // countdown has finished.
                    val enabled = emailEnabled && !sending && countdown == 0
                    Text(
                        text = btnText,
                        color = if (enabled) getOrange() else getTextSecondary(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clickable(enabled = enabled) {
                                // Set before launching so the button disables on the same tap.
                                // This blocks a second request while the coroutine is still
                                // starting.
                                sending = true
                                scope.launch {
                                    // The format check runs inside the coroutine because showing
                                    // the snackbar suspends. On this early return, sending must be
                                    // reset here, or the button would stay disabled.
                                    if (!email.matches(emailRegex)) {
                                        emailError = "邮箱格式不正确"
                                        snack.showSnackbar("邮箱格式不正确")
                                        sending = false
                                        return@launch
                                    }
                                    runCatching {
                                        container.auth.sendEmailCode(email, "reset_password")
                                    }.onSuccess {
                                        snack.showSnackbar("验证码已发送")
                                        countdown = 60
                                    }.onFailure { e ->
                                        snack.showSnackbar(AppException.messageOf(e))
                                    }
                                    // showSnackbar suspends until the snackbar is dismissed. The
                                    // button therefore stays in the "sending" state while the
                                    // message is visible, and after a success the 60-second
                                    // countdown starts only once the snackbar goes away.
                                    sending = false
                                }
                            },
                    )
                }
                if (codeError != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(codeError!!, color = getDanger(), fontSize = 12.sp)
                }

                Spacer(Modifier.height(14.dp))

                // Input is cut to 32 characters, so the later 6..32 check can only fail for being
                // too short.
                AppTextField(
                    value = password,
                    onValueChange = {
                        password = it.take(32)
                        passwordError = null
                    },
                    label = "新密码（6-32 位）",
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next,
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                )
                if (passwordError != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(passwordError!!, color = getDanger(), fontSize = 12.sp)
                }

                Spacer(Modifier.height(14.dp))

                // Also capped at 32 characters, which keeps it comparable with the capped
                // password.
                AppTextField(
                    value = confirm,
                    onValueChange = { confirm = it.take(32); confirmError = null },
                    label = "确认新密码",
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    visualTransformation = PasswordVisualTransformation(),
                )
                if (confirmError != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(confirmError!!, color = getDanger(), fontSize = 12.sp)
                }

                Spacer(Modifier.height(28.dp))

                // Every check runs, with no short-circuit, so all invalid fields show their errors
                // at once before returning.
                PrimaryButton(
                    text = "重置密码",
                    loading = loading,
                    onClick = {
                        var ok = true
                        if (email.isBlank() || !email.matches(emailRegex)) { emailError = "请输入有效邮箱"; ok = false }
                        if (code.length != 6) { codeError = "请输入 6 位验证码"; ok = false }
                        if (password.length !in 6..32) { passwordError = "密码需 6-32 位"; ok = false }
                        if (confirm != password) { confirmError = "两次密码不一致"; ok = false }
                        if (!ok) return@PrimaryButton
                        loading = true
                        scope.launch {
                            // loading is cleared only after the snackbar or the error assignment
                            // completes, so the button keeps its loading state until then.
                            runCatching {
                                container.auth.resetPassword(
                                    ResetPasswordRequest(
                                        email = email,
                                        verificationCode = code,
                                        newPassword = password,
                                        confirmPassword = confirm,
                                    ),
                                )
                            }.onSuccess {
                                // Navigation back happens only after the success snackbar is
                                // dismissed.
                                snack.showSnackbar("密码重置成功，请重新登录")
                                onBack()
                            }.onFailure { e ->
                                val msg = AppException.messageOf(e)
                                // Errors are routed by message text. A message containing "验证码"
                                // goes under the code field, and any other failure goes under the
                                // password field.
                                if (msg.contains("验证码")) codeError = msg else passwordError = msg
                            }
                            loading = false
                        }
                    },
                )

                Spacer(Modifier.height(18.dp))
                Text(
                    text = "返回登录",
                    color = getOrange(),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onBack() },
                )
            }
        }
    }
}
