package cn.prilavik.chat.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.R
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.ui.components.JuziSnackbarHost
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.FieldBg
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.ChipBg
import cn.prilavik.chat.ui.theme.Danger

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 注册页：昵称、密码、确认密码与选填的邀请码。
 *
 * - 公共配置开启邮箱验证时，额外显示邮箱与验证码输入。
 */
@Composable
fun RegisterScreen(
    container: AppContainer,
    onLogin: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    var nickname by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var nicknameError by remember { mutableStateOf<String?>(null) }
    var passwordError by remember { mutableStateOf<String?>(null) }
    var confirmError by remember { mutableStateOf<String?>(null) }
    var email by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var emailError by remember { mutableStateOf<String?>(null) }
    var codeError by remember { mutableStateOf<String?>(null) }
    var countdown by remember { mutableIntStateOf(0) }
    var sendingCode by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }
    var agreementError by remember { mutableStateOf(false) }
    var config by remember { mutableStateOf<PublicConfig?>(null) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val emailRegex = remember { Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$") }
    // False while the config is still loading or if loading failed. In that case the email block
    // stays hidden and register receives null email and code.
    val emailEnabled = config?.emailVerificationEnabled == true
    val canSendCode = !sendingCode && countdown == 0
    // This only checks that required fields are non-blank. Length, matching, format and agreement
    // are checked in submit.
    val canSubmit = nickname.isNotBlank() && password.isNotBlank() && confirm.isNotBlank() &&
        (!emailEnabled || (email.isNotBlank() && emailCode.isNotBlank()))

    // 读取公共配置：判断是否需要邮箱验证；读取失败时仍可注册。
    LaunchedEffect(Unit) {
        // A failure is swallowed here, so config stays null and registration proceeds without
        // email verification.
        runCatching { container.auth.publicConfig() }.onSuccess { config = it }
    }

    // 验证码重发倒计时。
    LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement restarts it. Setting 60 gives 60
        // one-second ticks down to 0, then it stops.
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    fun sendCode() {
        // Re-checked here because the click modifier and this function read the state at different
        // times. A second send cannot start during a request or countdown.
        if (!canSendCode) return
        val target = email.trim()
        // The error is set before the early return so the field shows why nothing was sent. Any
        // stale code error is cleared only when the address is valid.
        emailError = if (!emailRegex.matches(target)) "请输入正确的邮箱地址" else null
        if (emailError != null) return
        codeError = null
        scope.launch {
            sendingCode = true
            // showSnackbar suspends until the snackbar is dismissed, so on failure the spinner
            // stays up until then. The countdown starts only on success.
            runCatching { container.auth.sendEmailCode(target, "register") }
                .onSuccess { countdown = 60 }
                .onFailure { snack.showSnackbar(it.message ?: "验证码发送失败") }
            // Runs after either outcome, so a failed send can be retried once the snackbar is
            // gone.
            sendingCode = false
        }
    }

    fun submit() {
        // All checks run before any return, so every invalid field shows its error at once, not
        // just the first one.
        val n = nickname.trim()
        val nErr = if (n.isEmpty()) "请输入昵称" else null
        val pErr = when {
            password.isEmpty() -> "请输入密码"
            // Length counts characters. Input is capped at 32, so an accepted password is 6 to 32
            // characters.
            password.length < 6 -> "密码至少 6 位"
            else -> null
        }
        // The password and confirmation are compared as typed. Neither is trimmed, and the
        // password is sent untrimmed.
        val cErr = if (confirm != password) "两次输入的密码不一致" else null
        val targetEmail = email.trim()
        val eErr = if (emailEnabled && !emailRegex.matches(targetEmail)) "请输入正确的邮箱地址" else null
        val codeTrim = emailCode.trim()
        // Both checks apply only when email verification is on. Otherwise the code field is hidden
        // and its error stays null.
        val codeErr = if (emailEnabled && codeTrim.isEmpty()) {
            "请输入邮箱验证码"
        } else if (emailEnabled && !codeTrim.all { it.isDigit() }) {
            "验证码应为 6 位数字"
        } else null
        nicknameError = nErr; passwordError = pErr; confirmError = cErr
        emailError = eErr; codeError = codeErr
        // Unticked terms block submission like a field error. The message under the checkbox comes
        // from this flag.
        agreementError = !agreed
        if (nErr != null || pErr != null || cErr != null || eErr != null || codeErr != null || !agreed) return
        scope.launch {
            loading = true
            runCatching {
                // Email and code are sent only when verification is on. A blank invite code
                // becomes null instead of an empty string.
                container.auth.register(
                    n, password,
                    email = if (emailEnabled) targetEmail else null,
                    emailCode = if (emailEnabled) codeTrim else null,
                    inviteCode = inviteCode.trim().ifEmpty { null },
                )
            }.onFailure { snack.showSnackbar(it.message ?: "注册失败") }
            loading = false
        }
    }

    // Scaffold insets are zeroed. The column's imePadding is what keeps the fields above the
    // keyboard.
    Scaffold(
        snackbarHost = { JuziSnackbarHost(snack) },
        containerColor = Bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(28.dp))
            Image(
                painter = painterResource(R.drawable.logo_prilavik),
                contentDescription = "橘子聊",
                modifier = Modifier
                    .size(68.dp)
                    .clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(18.dp))
            Text("创建你的橘子号", color = TextMain, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            Text("取个昵称，剩下的交给我们", color = TextSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(22.dp))

            // 表单卡片
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(8.dp, RoundedCornerShape(20.dp))
                    .clip(RoundedCornerShape(20.dp))
                    .background(CardWhite)
                    .border(0.5.dp, Divider, RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 18.dp),
            ) {
                AppTextField(
                    value = nickname,
                    onValueChange = { nickname = it.take(20); nicknameError = null },
                    label = "昵称",
                    isError = nicknameError != null,
                    errorText = nicknameError,
                    leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
                    containerColor = FieldBg,
                )
                Spacer(Modifier.height(12.dp))
                AppTextField(
                    value = password,
                    onValueChange = { password = it.take(32); passwordError = null },
                    label = "密码（至少 6 位）",
                    keyboardType = KeyboardType.Password,
                    isError = passwordError != null,
                    errorText = passwordError,
                    leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // One toggle controls both password fields, so showing the password
                            // also shows the confirmation.
                            Icon(
                                if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                contentDescription = null,
                            )
                        }
                    },
                    visualTransformation = if (passwordVisible) VisualTransformation.None
                    else PasswordVisualTransformation(),
                    containerColor = FieldBg,
                )
                Spacer(Modifier.height(12.dp))
                AppTextField(
                    value = confirm,
                    onValueChange = { confirm = it.take(32); confirmError = null },
                    label = "确认密码",
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    isError = confirmError != null,
                    errorText = confirmError,
                    leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
                    visualTransformation = if (passwordVisible) VisualTransformation.None
                    else PasswordVisualTransformation(),
                    containerColor = FieldBg,
                )
                Spacer(Modifier.height(12.dp))
                AppTextField(
                    value = inviteCode,
                    onValueChange = { inviteCode = it.filter { ch -> ch.isDigit() }.take(8) },
                    label = "邀请码（选填）",
                    keyboardType = KeyboardType.Number,
                    leadingIcon = { Icon(Icons.Outlined.PersonAdd, contentDescription = null) },
                    containerColor = FieldBg,
                )
                Text(
                    "填写好友的橘子号，注册后自动成为好友",
                    color = TextSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                )
                // 邮箱验证输入块（由公共配置决定是否显示）。
                if (emailEnabled) {
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        AppTextField(
                            value = email,
                            onValueChange = {
                                email = it.take(120); emailError = null; codeError = null
                            },
                            label = "邮箱地址",
                            keyboardType = KeyboardType.Email,
                            isError = emailError != null,
                            errorText = emailError,
                            leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
                            containerColor = FieldBg,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(10.dp))
                        // The background, text colour and click enablement all follow canSendCode.
                        // The chip looks disabled whenever it ignores taps.
                        Box(
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .height(52.dp)
                                .widthIn(min = 112.dp)
                                .clip(RoundedCornerShape(26.dp))
                                .background(
                                    if (canSendCode) Orange.copy(alpha = 0.12f) else ChipBg,
                                )
                                .clickable(enabled = canSendCode, onClick = ::sendCode)
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The spinner replaces the label only while a request is in flight.
                            // During the countdown the label shows the seconds left.
                            if (sendingCode) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = Orange,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text(
                                    text = if (countdown > 0) "${countdown}s 后重发" else "获取验证码",
                                    color = if (canSendCode) Orange else TextSecondary,
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Only digits are kept, up to 6. This is why submit's digit check fails only
                    // on input that bypassed this filter.
                    AppTextField(
                        value = emailCode,
                        onValueChange = {
                            emailCode = it.filter { ch -> ch.isDigit() }.take(6)
                            codeError = null
                        },
                        label = "6 位邮箱验证码",
                        keyboardType = KeyboardType.Number,
                        isError = codeError != null,
                        errorText = codeError,
                        leadingIcon = { Icon(Icons.Outlined.VerifiedUser, contentDescription = null) },
                        containerColor = FieldBg,
                    )
                    // 邮件服务不可用时提示用户稍后再试。
                    val emailAvailable = config?.emailVerificationAvailable
                    // Only an explicit false shows the unavailable notice. A null or true value
                    // shows the validity hint.
                    Text(
                        text = if (emailAvailable == false) "邮件服务暂不可用，请稍后再试"
                        else "验证码 10 分钟内有效",
                        color = TextSecondary,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            // 用户协议确认
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { agreed = !agreed; agreementError = false }
                    .padding(end = 2.dp),
            ) {
                // The checkbox and its row both toggle agreement and clear the agreement error.
                Checkbox(
                    checked = agreed,
                    onCheckedChange = { agreed = it; agreementError = false },
                    colors = CheckboxDefaults.colors(
                        checkedColor = Orange,
                        uncheckedColor = TextSecondary,
                        checkmarkColor = Color.White,
                    ),
                )
                Text("我已阅读并同意", color = TextSecondary, fontSize = 11.5.sp)
                // The inner clickable takes the tap, so tapping a document title opens it without
                // toggling agreement.
                Text(
                    "《用户协议》",
                    color = Orange,
                    fontSize = 11.5.sp,
                    modifier = Modifier.clickable(onClick = onOpenAgreement),
                )
                Text(
                    "《隐私政策》",
                    color = Orange,
                    fontSize = 11.5.sp,
                    modifier = Modifier.clickable(onClick = onOpenPrivacy),
                )
            }
            if (agreementError) {
                Text(
                    "请先阅读并同意用户协议和隐私政策",
                    color = Danger,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                )
            }
            Spacer(Modifier.height(12.dp))

            // Agreement is not part of canSubmit. The button can be tapped with the box unticked,
            // and submit then shows the agreement error.
            AuthGradientButton(
                text = "注册并登录",
                onClick = ::submit,
                loading = loading,
                enabled = canSubmit,
            )

            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Text("已有账号？", color = TextSecondary, fontSize = 13.sp)
                Text(
                    text = "去登录",
                    color = Orange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(onClick = onLogin),
                )
            }
            Spacer(Modifier.height(36.dp))
        }
    }
}
