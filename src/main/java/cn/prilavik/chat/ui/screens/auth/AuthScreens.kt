package cn.prilavik.chat.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.JuziSnackbarHost
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Login form. A successful login fires no callback; it only updates the session and primes the
 * repositories, and failures show inline and in a snackbar.
 */
@Composable
fun LoginScreen(
    container: AppContainer,
    onRegister: () -> Unit,
    onOpenAgreement: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onForgotPassword: () -> Unit,
) {
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Collected only while the lifecycle is at least STARTED, so a notice posted in the background
    // shows on return.
    val expireMessage by container.session.expireMessage.collectAsStateWithLifecycle()
    // Show a pending session-expired notice once, then clear it.
    LaunchedEffect(expireMessage) {
        val message = expireMessage
        // Null or blank notices are skipped. showSnackbar suspends until the snackbar is
        // dismissed, so the notice is consumed only after it has been seen. If the screen leaves
        // composition first, the notice stays pending and shows again next time.
        if (!message.isNullOrBlank()) {
            snack.showSnackbar(message)
            container.session.consumeExpireMessage()
        }
    }
    // The Scaffold applies no window insets itself; the keyboard is handled by imePadding on the
    // column.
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
                        val result = container.authRepository.login(account, password)
                        result.onSuccess { user ->
                            container.session.login(user)
                            container.groupRepository.applyGroupInvitesLocally(user)
                            container.repository.primeUser(user)
                            container.detailsRepository.primeCurrentUser(user)
                            container.locationRepository.refreshPinnedStateInBackground()
                            // showSnackbar suspends until dismissed, so loading stays true, and
                            // the spinner keeps showing, while this message is on screen.
                            snack.showSnackbar("登录成功")
                        }.onFailure {
                            // error is nullable state, so the snackbar needs its own fallback text
                            // even though it was just assigned.
                            error = friendlyAuthError(it, "登录失败")
                            snack.showSnackbar(error ?: "登录失败")
                        }
                        // Reached after either outcome, but only if the result completes without
                        // throwing.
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
