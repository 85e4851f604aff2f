/*
 * Builds the sign-in screens: login, registration, a splash screen and password reset. Each screen
 * keeps its form in remembered Compose state and calls container.auth from a coroutine launched in
 * its own scope. Input is clipped or filtered as it is typed and checked again on submit. A
 * failing field shows its own error text, which is cleared when that field is edited, while
 * request failures mostly go to a snackbar. The register and reset screens load the public config
 * once to decide whether e-mail verification is offered. Both run a 60-second resend countdown
 * driven by a LaunchedEffect keyed on the counter. The register form's send-code and submit steps
 * live in top-level functions that receive the screen's MutableState holders, so they read and
 * write the same values the UI shows.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.R
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.AppException
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.JuziSnackbarHost
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.ChipBg
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.FieldBg
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.ui.theme.brandGradient
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.getBg
import cn.prilavik.chat.ui.theme.getDanger
import cn.prilavik.chat.ui.theme.getOrange
import cn.prilavik.chat.ui.theme.getTextMain
import cn.prilavik.chat.ui.theme.getTextSecondary
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Login form. A successful login fires no callback; it only updates the session (AppState primes the
 * repositories when the session starts), and failures show inline and in a snackbar.
 */
@Composable
fun LoginScreen(
    container: AppContainer,
    onRegister: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onForgotPassword: () -> Unit,
) {
    // Capped at 120 characters as it is typed. It is only checked with isBlank and is passed to
    // login untrimmed, so leading or trailing spaces reach the request.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Toggled by the trailing "显示"/"隐藏" text. It switches the password field between masked and
    // plain display.
    var visible by remember { mutableStateOf(false) }
    // Drives the button's spinner. It is set to true just before the login coroutine starts and
    // reset only after the result has been handled.
    var loading by remember { mutableStateOf(false) }
    // One error line for the whole form. Editing either field clears it, and null hides the text
    // below the password field.
    var error by remember { mutableStateOf<String?>(null) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so an
    // expiry notice set while the app is in the background is picked up on return.
    val expireMessage by container.session.expireMessage.collectAsStateWithLifecycle()
    // Show a pending session-expired notice once, then clear it.
    LaunchedEffect(expireMessage) {
        // Copied into a local val because a delegated property cannot be smart-cast after the null
        // check.
        val message = expireMessage
        if (!message.isNullOrBlank()) {
            snack.showSnackbar(message)
            // showSnackbar suspends until the snackbar is dismissed, so the message is consumed
            // only after it has been seen. If the effect is cancelled first, the message stays
            // pending and shows again on the next composition.
            container.session.consumeExpireMessage()
        }
    }
    // WindowInsets(0) stops the Scaffold from padding for system bars. The column's imePadding
    // handles the keyboard instead.
    Scaffold(snackbarHost = { JuziSnackbarHost(snack) }, containerColor = CardWhite, contentWindowInsets = WindowInsets(0)) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(56.dp))
            Image(
                painter = painterResource(R.drawable.logo_prilavik),
                contentDescription = "橘子聊",
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(28.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(26.dp))
            Text("欢迎回来", color = TextMain, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("登录后继续和好友聊天", color = TextSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(30.dp))

            AppTextField(
                value = account,
                onValueChange = { account = it.take(120); error = null },
                placeholder = "橘子号或邮箱",
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
            )
            Spacer(Modifier.height(14.dp))
            AppTextField(
                value = password,
                onValueChange = { password = it.take(32); error = null },
                placeholder = "请输入密码",
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    Text(
                        if (visible) "隐藏" else "显示",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { visible = !visible }.padding(end = 4.dp),
                    )
                },
            )
            // Shown only while an error is set, so the spacer and text take no room otherwise.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Danger, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "忘记密码？",
                color = Orange,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onForgotPassword),
            )
            Spacer(Modifier.height(20.dp))
            PrimaryButton(
                text = "登录",
                loading = loading,
                onClick = {
                    if (account.isBlank()) { error = "请输入橘子号或邮箱"; return@PrimaryButton }
                    if (password.isBlank()) { error = "请输入密码"; return@PrimaryButton }
                    loading = true
                    error = null
                    scope.launch {
                        // auth.login saves the token and user itself; the token change then
                        // switches AppRoot to the main flow, which starts the session.
                        val result = runCatching { container.auth.login(account, password) }
                        result.onSuccess {
                            snack.showSnackbar("登录成功")
                        }.onFailure {
                            // The error var is nullable, so the fallback text covers it reading
                            // back null when the same string is reused for the snackbar.
                            error = friendlyAuthError(it, "登录失败")
                            snack.showSnackbar(error ?: "登录失败")
                        }
                        // Reached only after the snackbar finishes, because showSnackbar suspends
                        // until dismissed. The spinner therefore stays visible during the success
                        // or failure message.
                        loading = false
                    }
                },
            )
            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                Text("还没有账号？", color = TextSecondary, fontSize = 13.sp)
                Text("立即注册", color = Orange, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.clickable(onClick = onRegister))
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                Text("登录即代表同意", color = TextSecondary, fontSize = 11.sp)
                Text("《用户协议》", color = Orange, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onOpenAgreement))
                Text("和", color = TextSecondary, fontSize = 11.sp)
                Text("《隐私政策》", color = Orange, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onOpenPrivacy))
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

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
    // Each field is created as an explicit MutableState holder plus a delegated var. The UI uses
    // the var, and the holder is handed to RegisterSendEmailCode and RegisterSubmit, so both paths
    // read and write one shared value.
    val nicknameState = remember { mutableStateOf("") }
    var nickname by nicknameState
    val inviteCodeState = remember { mutableStateOf("") }
    var inviteCode by inviteCodeState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val confirmState = remember { mutableStateOf("") }
    var confirm by confirmState
    var passwordVisible by remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val nicknameErrorState = remember { mutableStateOf<String?>(null) }
    var nicknameError by nicknameErrorState
    val passwordErrorState = remember { mutableStateOf<String?>(null) }
    var passwordError by passwordErrorState
    val confirmErrorState = remember { mutableStateOf<String?>(null) }
    var confirmError by confirmErrorState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val emailCodeState = remember { mutableStateOf("") }
    var emailCode by emailCodeState
    val emailErrorState = remember { mutableStateOf<String?>(null) }
    var emailError by emailErrorState
    val codeErrorState = remember { mutableStateOf<String?>(null) }
    var codeError by codeErrorState
    // Seconds left before a new code may be requested. Zero means a request is allowed.
    val countdownState = remember { mutableIntStateOf(0) }
    var countdown by countdownState
    val sendingCodeState = remember { mutableStateOf(false) }
    var sendingCode by sendingCodeState
    val agreedState = remember { mutableStateOf(false) }
    var agreed by agreedState
    val agreementErrorState = remember { mutableStateOf(false) }
    var agreementError by agreementErrorState
    // Stays null until publicConfig() succeeds. On failure it remains null for the life of the
    // screen.
    var config by remember { mutableStateOf<PublicConfig?>(null) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val emailRegex = remember { Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$") }
    // False while the config is still loading or if loading failed. In that case the email block
    // stays hidden and register receives blank email and code.
    val emailEnabled = config?.emailVerificationEnabled == true
    // False while a request is running or the countdown is above zero. It controls the chip's
    // colour and whether it can be clicked.
    val canSendCode = !sendingCode && countdown == 0
    // Only checks that the required fields are non-blank. The length, match, format and agreement
    // rules run on click, so the button can be enabled while submit still reports errors.
    val canSubmit = nickname.isNotBlank() && password.isNotBlank() && confirm.isNotBlank() &&
        (!emailEnabled || (email.isNotBlank() && emailCode.isNotBlank()))

    // 读取公共配置：判断是否需要邮箱验证；读取失败时仍可注册。
    LaunchedEffect(Unit) {
        // Any failure is dropped and config stays null, so the form works without the e-mail
        // fields.
        runCatching { container.auth.publicConfig() }.onSuccess { config = it }
    }

    // 验证码重发倒计时。
    LaunchedEffect(countdown) {
        // Each decrement changes the key and restarts the effect, giving one tick per second. For
        // example, 60 reaches 0 after about 60 seconds and the effect then does nothing. Leaving
        // the screen cancels the ticking.
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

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
                // Capped at 20 characters. It is trimmed only when submitted.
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
                // Keeps only digits, up to 8. For example, pasting "12a34" stores "1234".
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
                        // Editing the address clears both the address error and the code error,
                        // because a code error may refer to the old address.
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
                        // The send-code chip. Its click is disabled when canSendCode is false, and
                        // its background switches to ChipBg to show that.
                        Box(
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .height(52.dp)
                                .widthIn(min = 112.dp)
                                .clip(RoundedCornerShape(26.dp))
                                .background(
                                    if (canSendCode) Orange.copy(alpha = 0.12f) else ChipBg,
                                )
                                .clickable(
                                    enabled = canSendCode,
                                    onClick = RegisterSendEmailCode(
                                        canSendCode, emailRegex, scope, emailState, emailErrorState,
                                        codeErrorState, sendingCodeState, container, snack, countdownState,
                                    ),
                                )
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The spinner replaces the label while a request is in flight, so the
                            // countdown text appears only once sending ends.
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
                    // Keeps only digits, up to 6, so the submit format check can fail only on
                    // length.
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
                    // Compared with false, not negated, so a null config or null flag shows the
                    // normal validity hint. Only an explicit false shows the service-unavailable
                    // text.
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
                // The row's own clickable toggles agreement when its text is tapped. The checkbox
                // sets the value directly. Both paths clear the agreement error.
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
            // Set by submit whenever the box is unticked. It clears as soon as agreement changes.
            if (agreementError) {
                Text(
                    "请先阅读并同意用户协议和隐私政策",
                    color = Danger,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                )
            }
            Spacer(Modifier.height(12.dp))

            // Disabled until canSubmit holds. While loading, the button shows a spinner and
            // ignores taps.
            AuthGradientButton(
                text = "注册并登录",
                onClick = RegisterSubmit(
                    scope, loadingState, agreedState, agreementErrorState, snack, emailEnabled, emailRegex,
                    nicknameState, nicknameErrorState, passwordState, passwordErrorState,
                    confirmState, confirmErrorState, emailState, emailErrorState,
                    emailCodeState, codeErrorState, container, inviteCodeState,
                ),
                isLoading = loading,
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

// Send-code and submit actions of the register form. The state holders are created by
// RegisterScreen and passed in through RegisterSendEmailCode and RegisterSubmit.

// Requests a register e-mail code for the address in the form.
internal fun sendRegisterEmailCode(
    canSendCode: Boolean,
    emailRegex: Regex,
    scope: CoroutineScope,
    email: MutableState<String>,
    emailError: MutableState<String?>,
    codeError: MutableState<String?>,
    sendingCode: MutableState<Boolean>,
    container: AppContainer,
    snack: SnackbarHostState,
    counting: MutableIntState,
) {
    // Delegates over the holders passed in, so every write below updates the screen's state
    // directly.
    val email by email
    var emailError by emailError
    var codeError by codeError
    var sendingCode by sendingCode
    var countdown by counting
        // canSendCode is the value captured when the click handler was built. sendingCode and
        // countdown are read live, which catches a second tap before the UI has recomposed.
        if (!canSendCode || sendingCode || countdown > 0) return
        // The trimmed address is what gets validated and sent.
        val target = email.trim()
        // A single assignment sets the error or clears a stale one.
        emailError = if (!emailRegex.matches(target)) "请输入正确的邮箱地址" else null
        if (emailError != null) return
        codeError = null
        sendingCode = true
        scope.launch {
            // The purpose "register" is sent with the address. On success the 60-second countdown
            // starts, and the screen's keyed effect counts it down. A success shows no snackbar.
            runCatching { container.auth.sendEmailCode(target, "register") }
                .onSuccess { countdown = 60 }
                .onFailure { snack.showSnackbar(it.message ?: "验证码发送失败") }
            // After a failure this runs only once the snackbar is dismissed, so the chip keeps its
            // spinner until then.
            sendingCode = false
        }
}

// Validates the register form and, when it is valid, registers and logs in.
internal fun submitRegister(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    agreementError: MutableState<Boolean>,
    snack: SnackbarHostState,
    emailEnabled: Boolean,
    emailRegex: Regex,
    nickname: MutableState<String>,
    nicknameError: MutableState<String?>,
    password: MutableState<String>,
    passwordError: MutableState<String?>,
    confirm: MutableState<String>,
    confirmError: MutableState<String?>,
    email: MutableState<String>,
    emailError: MutableState<String?>,
    emailCode: MutableState<String>,
    codeError: MutableState<String?>,
    container: AppContainer,
    inviteCode: MutableState<String>,
) {
    var loading by loading
    val agreed by agreed
    var agreementError by agreementError
    val nickname by nickname
    var nicknameError by nicknameError
    val password by password
    var passwordError by passwordError
    val confirm by confirm
    var confirmError by confirmError
    val email by email
    var emailError by emailError
    val emailCode by emailCode
    var codeError by codeError
    val inviteCode by inviteCode
        // The trimmed nickname is checked and sent, so a whitespace-only nickname is rejected.
        val n = nickname.trim()
        val nErr = if (n.isEmpty()) "请输入昵称" else null
        // The password is not trimmed, so spaces count toward the 6-character minimum. The
        // 32-character maximum comes from the input's take(32).
        val pErr = when {
            password.isEmpty() -> "请输入密码"
            password.length < 6 -> "密码至少 6 位"
            else -> null
        }
        // The raw confirmation is compared with the raw password.
        val cErr = if (confirm != password) "两次输入的密码不一致" else null
        val targetEmail = email.trim()
        // The e-mail and code checks apply only when verification is enabled. Otherwise they yield
        // null and any old error is cleared.
        val eErr = if (emailEnabled && !emailRegex.matches(targetEmail)) "请输入正确的邮箱地址" else null
        val codeTrim = emailCode.trim()
        // An empty code gets one message and a wrong shape gets another. For example, "12345" gets
        // "验证码应为 6 位数字".
        val codeErr = if (emailEnabled && codeTrim.isEmpty()) {
            "请输入邮箱验证码"
        } else if (emailEnabled && (codeTrim.length != 6 || !codeTrim.all { it.isDigit() })) {
            "验证码应为 6 位数字"
        } else null
        // Every error is assigned before the early return, so all invalid fields are marked at
        // once rather than only the first.
        nicknameError = nErr; passwordError = pErr; confirmError = cErr
        emailError = eErr; codeError = codeErr
        agreementError = !agreed
        // loading is tested last, so tapping during a request still refreshes the error texts but
        // never starts a second register call.
        if (nErr != null || pErr != null || cErr != null || eErr != null || codeErr != null || !agreed || loading) return
        loading = true
        scope.launch {
            runCatching {
                // Password and nickname are positional. E-mail and code are sent blank when
                // verification is off. The invite code may be empty.
                container.auth.register(
                    password, n,
                    email = if (emailEnabled) targetEmail else "",
                    emailCode = if (emailEnabled) codeTrim else "",
                    inviteCode = inviteCode.trim(),
                )
            }.onFailure { snack.showSnackbar(it.message ?: "注册失败") }
            // After a failure this runs only once the snackbar is dismissed, so the spinner lasts
            // until then.
            loading = false
        }
}

/**
 * Draws a 20 dp icon tinted with textSecondary. Its content description is null, so accessibility
 * services skip it as decoration.
 */
@Composable
internal fun AuthFieldIcon(vector: ImageVector) {
    Icon(
        imageVector = vector,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = textSecondary,
    )
}

/**
 * A full-width, 52 dp gradient button that shows a white spinner instead of its label while
 * loading.
 */
@Composable
private fun AuthGradientButton(
    text: String,
    onClick: () -> Unit,
    isLoading: Boolean,
    enabled: Boolean,
) {
    // Dimmed whenever the button cannot be pressed, including while loading
    val alpha = if (enabled && !isLoading) 1f else 0.55f
    // The then(...) adds clickable only when the button is enabled and not loading. A disabled
    // button therefore has neither a ripple nor a click.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .alpha(alpha)
            .clip(RoundedCornerShape(16.dp))
            .background(brush = brandGradient)
            .then(if (enabled && !isLoading) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text = text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * A static centred logo, name and tagline on the cardWhite background. It holds no state and takes
 * no callbacks.
 */
@Composable
fun SplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(cardWhite),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.logo_prilavik),
                contentDescription = "橘子聊",
                modifier = Modifier
                    .size(160.dp)
                    .clip(RoundedCornerShape(44.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "橘子聊",
                color = textMain,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "让每一次聊天都甜甜的",
                color = textSecondary,
                fontSize = 14.sp,
            )
        }
    }
}

// Forgot-password screen: the user requests an e-mail verification code, then sets a new password.
@Composable
fun ForgotPasswordScreen(container: AppContainer, onBack: () -> Unit) {
    // Plain remembered vars, not exposed holders. The send and reset steps below run inline in
    // this composable.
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
    // Stays null until publicConfig() succeeds, which keeps e-mail sending disabled.
    var publicConfig by remember { mutableStateOf<PublicConfig?>(null) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val emailRegex = remember { Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$") }

    LaunchedEffect(Unit) {
        runCatching { container.auth.publicConfig() }.onSuccess { publicConfig = it }
    }

    // Gates the send button and picks the subtitle that tells the user whether reset by e-mail is
    // possible.
    val emailEnabled = publicConfig?.emailVerificationEnabled == true

    // The same per-second countdown as registration. Each decrement changes the key and restarts
    // the effect until it reaches 0.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            kotlinx.coroutines.delay(1000)
            countdown -= 1
        }
    }

    // Uses the Scaffold's default content insets, unlike the login and register screens.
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

                // Trimmed on every change, so leading and trailing spaces never stay in the stored
                // address and it is sent as typed.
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
                    // sending takes precedence over the countdown. The button reads "发送中…" until
                    // the request and any snackbar have finished.
                    val btnText = when {
                        sending -> "发送中…"
                        countdown > 0 -> "${countdown}s"
                        else -> "获取验证码"
                    }
                    // Clickable only when e-mail verification is on, no request is running and the
                    // countdown is at 0.
                    val enabled = emailEnabled && !sending && countdown == 0
                    Text(
                        text = btnText,
                        color = if (enabled) getOrange() else getTextSecondary(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clickable(enabled = enabled) {
                                // Set before validation so a quick second tap is blocked. The
                                // invalid-address path resets it before returning.
                                sending = true
                                scope.launch {
                                    // Validation runs inside the coroutine because the error
                                    // snackbar is a suspending call.
                                    if (!email.matches(emailRegex)) {
                                        emailError = "邮箱格式不正确"
                                        snack.showSnackbar("邮箱格式不正确")
                                        sending = false
                                        return@launch
                                    }
                                    runCatching {
                                        // The purpose "reset_password" is sent with the address.
                                        container.auth.sendEmailCode(email, "reset_password")
                                    }.onSuccess {
                                        snack.showSnackbar("验证码已发送")
                                        // Set only after the success snackbar is dismissed, since
                                        // showSnackbar suspends. Until then sending stays true and
                                        // the button reads "发送中…".
                                        countdown = 60
                                    }.onFailure { e ->
                                        snack.showSnackbar(AppException.messageOf(e))
                                    }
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

                // Capped at 32 characters. The visibility toggle state is read here, but the
                // confirmation field below is always masked.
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

                // All four checks run so every bad field is flagged. A passing check leaves its
                // field's old error in place; errors clear when the field is edited.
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
                            runCatching {
                                container.auth.resetPassword(
                                    email = email,
                                    emailCode = code,
                                    newPassword = password,
                                )
                            }.onSuccess {
                                // showSnackbar suspends, so onBack runs only after the success
                                // message is dismissed.
                                snack.showSnackbar("密码重置成功，请重新登录")
                                onBack()
                            }.onFailure { e ->
                                val msg = AppException.messageOf(e)
                                // Failures stay inline. A message containing "验证码" goes under the
                                // code field, and any other message goes under the password field.
                                if (msg.contains("验证码")) codeError = msg else passwordError = msg
                            }
                            // Also runs after onBack, when this screen may already have left the
                            // composition.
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
    // Delegates over the holders passed in, so the writes below update the owning screen's state.
    var sending by sendingState
    var counting by countingState
    val email by emailState
    var emailError by emailErrorState
    var codeError by codeErrorState
    // Returns early while a request is running or the resend countdown is above 0, so at most one
    // request runs per countdown.
    if (sending || counting > 0) return
    // The trimmed address is validated and sent. A bad address sets only the field error and shows
    // no snackbar.
    if (!emailRegex.matches(email.trim())) {
        emailError = "请输入正确的邮箱地址"
        return
    }
    emailError = null
    sending = true
    scope.launch {
        try {
            container.auth.emailCode(email.trim())
            // Set before the snackbar, so the countdown starts right away rather than after
            // dismissal.
            counting = 60
            snack.showSnackbar("验证码已发送，请查收邮箱")
        } catch (e: Exception) {
            // A failure goes under the code field rather than into a snackbar.
            codeError = e.message ?: "验证码发送失败，请稍后重试"
        } finally {
            // The finally block resets sending on success, failure or cancellation.
            sending = false
        }
    }
}

// Validates every field and, when all are valid, resets the password and goes back.
internal fun submitForgotPassword(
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
    // Returns at once if a reset is already running, before any error text changes.
    if (loading) return
    // Each error is reassigned, so a field that now passes has its old message cleared.
    emailError = when {
        email.isBlank() -> "请输入邮箱地址"
        !emailRegex.matches(email.trim()) -> "请输入正确的邮箱地址"
        else -> null
    }
    codeError = when {
        code.isBlank() -> "请输入邮箱验证码"
        // Requires exactly six digits. For example, "12345a" or "1234567" both fail.
        !Regex("^\\d{6}$").matches(code) -> "验证码为 6 位数字"
        else -> null
    }
    // Length is checked on the raw password, so 6 to 32 characters pass, spaces included.
    passwordError = when {
        password.length < 6 -> "密码至少 6 位"
        password.length > 32 -> "密码最多 32 位"
        else -> null
    }
    confirmError = if (confirm != password) "两次输入的密码不一致" else null
    if (emailError != null || codeError != null || passwordError != null || confirmError != null) {
        return
    }
    loading = true
    scope.launch {
        try {
            // The e-mail and code are trimmed, but the password is sent exactly as typed.
            container.auth.resetPassword(email.trim(), code.trim(), password)
            snack.showSnackbar("密码已重置，请用新密码登录")
            // showSnackbar suspends until dismissal, so navigation back waits for the message.
            onBack()
        } catch (e: Exception) {
            // The exception's message is shown, or the fallback when it has none.
            snack.showSnackbar(e.message ?: "重置失败，请稍后重试")
        } finally {
            // The finally block clears loading on success, failure or cancellation.
            loading = false
        }
    }
}
