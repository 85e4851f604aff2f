/*
 * Shows the blocked-account screen: it lists the ban details, lets the user file an appeal and
 * offers logout. On first composition it refreshes the user once and loads the appeal status. It
 * then draws a ban card from the collected user, and an appeal card that shows a loading state, a
 * pending state or an input form, in that order of priority. All UI state lives in remembered
 * variables. `canSubmit` is derived from them on every recomposition, and both the submit and
 * logout actions run on the composition's coroutine scope.
 */
package cn.prilavik.chat.ui.screens.ban

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.AppealInfo
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.dangerSoft
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt

import kotlinx.coroutines.launch

/**
 * The bounds are inclusive and are checked against the trimmed text. For example, "  abcd " trims
 * to 4 characters, which falls below the minimum, so the button stays disabled.
 */
private const val APPEAL_MIN = 5
/**
 * The maximum is enforced twice: the input handler rejects longer raw text, and `canSubmit` checks
 * the trimmed length against it.
 */
private const val APPEAL_MAX = 500

@Composable
fun BanScreen(container: AppContainer) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // submit or logout in progress is abandoned then.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The user may be null, and the ban card falls back to default text and hides the time row in
    // that case.
    val user by container.session.userFlow.collectAsStateWithLifecycle()
    var appeal by remember { mutableStateOf<AppealInfo?>(null) }
    var reason by remember { mutableStateOf("") }
    var loadingAppeal by remember { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    var loggingOut by remember { mutableStateOf(false) }

    // The `Unit` key runs this block only once per entry into composition. The result of `me()` is
    // discarded, and its failure is swallowed so the appeal fetch still runs. A failed appeal
    // fetch leaves `appeal` null, which the card treats as "not pending" and so shows the form.
    LaunchedEffect(Unit) {
        // 刷新一次用户信息，并读取申诉进度
        runCatching { container.auth.me() }
        appeal = runCatching { container.auth.appeal() }.getOrNull()
        // This flag is cleared on both success and failure, so the spinner never sticks.
        loadingAppeal = false
    }

    // This is true only when an appeal exists and reports `pending` as true. A null appeal counts
    // as not pending.
    val pending = appeal?.pending == true
    val trimmed = reason.trim()
    // `canSubmit` is recomputed on each recomposition, so typing, a change in pending state or an
    // in-flight submit all toggle the button right away.
    val canSubmit = !pending && !submitting && trimmed.length in APPEAL_MIN..APPEAL_MAX

    // The `canSubmit` check repeats the button's `enabled` state. It guards against a second tap
    // that arrives before recomposition has disabled the button.
    fun submit() {
        if (!canSubmit) return
        // `submitting` is set before launching, so the field and button disable at once and the
        // next recomposition makes `canSubmit` false.
        submitting = true
        scope.launch {
            runCatching { container.auth.submitAppeal(trimmed) }
                .onSuccess { res ->
                    appeal = res
                        ?: AppealInfo(status = "pending", reason = trimmed)
                    // The input is cleared only on success. On failure the text is kept so the
                    // user can retry without retyping.
                    reason = ""
                    showCreamToast(ctx, "申诉已提交，请等待处理")
                }
                .onFailure {
                    // The exception message is shown when present, otherwise a generic failure
                    // text.
                    showCreamToast(ctx, it.message ?: "申诉提交失败，请稍后重试")
                }
            // This runs after either outcome, so the form always re-enables unless the scope was
            // cancelled first.
            submitting = false
        }
    }

    // The insets are applied before `verticalScroll`, and `imePadding` shrinks the scroll area so
    // the appeal field can scroll above the keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(56.dp))
        Box(
            Modifier.size(76.dp).background(dangerSoft, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.Gavel, null, Modifier.size(36.dp), tint = danger)
        }
        Spacer(Modifier.height(16.dp))
        Text("账号已被封禁", color = textMain, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "该账号暂时无法使用聊天等功能，可提交申诉等待人工复核。",
            color = textSecondary, fontSize = 12.5.sp, lineHeight = 18.sp
        )
        Spacer(Modifier.height(20.dp))

        // 封禁信息卡（原因 + 时间）
        Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
                // A null or blank ban reason is replaced by a default phrase.
                val reasonText = user?.banReason?.takeIf { it.isNotBlank() } ?: "违反社区规范"
                val bannedAt = user?.bannedAt ?: 0L
                Text("封禁原因", color = textSecondary, fontSize = 11.5.sp)
                Spacer(Modifier.height(4.dp))
                Text(reasonText, color = textMain, fontSize = 14.5.sp, lineHeight = 21.sp)
                // A missing or zero timestamp hides the divider and the time row entirely.
                if (bannedAt > 0L) {
                    Spacer(Modifier.height(10.dp))
                    HorizontalDivider(color = divider, thickness = 0.5.dp)
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("封禁时间", color = textSecondary, fontSize = 11.5.sp)
                        Spacer(Modifier.weight(1f))
                        Text(TimeFmt.fullTime(bannedAt), color = textMain, fontSize = 12.5.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // 申诉卡
        Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
                Text("账号申诉", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The branches are checked in order, so the form never flashes before the appeal
                // status has loaded.
                when {
                    loadingAppeal -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp), color = danger, strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("正在加载申诉进度…", color = textSecondary, fontSize = 12.sp)
                    }
                    pending -> {
                        Text("申诉处理中", color = danger, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
                        appeal?.reason?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(6.dp))
                            Text("申诉内容：$it", color = textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                        }
                        // A reply is shown only when it is non-blank. In the pending state it uses
                        // the main text colour, and in the form state it uses the secondary
                        // colour.
                        appeal?.reply?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(6.dp))
                            Text("最近回复：$it", color = textMain, fontSize = 12.5.sp, lineHeight = 18.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "请耐心等待，处理结果不会自动解封，届时重新登录即可确认状态。",
                            color = textSecondary, fontSize = 11.5.sp, lineHeight = 17.sp
                        )
                    }
                    else -> {
                        appeal?.reply?.takeIf { it.isNotBlank() }?.let {
                            Text("最近回复：$it", color = textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                            Spacer(Modifier.height(8.dp))
                        }
                        Text(
                            "请说明情况（$APPEAL_MIN–$APPEAL_MAX 字），我们会尽快复核。",
                            color = textSecondary, fontSize = 11.5.sp, lineHeight = 17.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        AppTextField(
                            value = reason,
                            onValueChange = { if (it.length <= APPEAL_MAX) reason = it },
                            placeholder = "请输入申诉理由",
                            singleLine = false,
                            maxLines = 6,
                            minLines = 4,
                            enabled = !submitting
                        )
                        Spacer(Modifier.height(4.dp))
                        // The counter shows the trimmed length, so "hello   " displays 5, matching
                        // what `canSubmit` checks.
                        Text(
                            "${trimmed.length}/$APPEAL_MAX",
                            color = textSecondary, fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.End)
                        )
                        Spacer(Modifier.height(10.dp))
                        PrimaryButton(
                            text = "提交申诉",
                            loading = submitting,
                            enabled = canSubmit,
                            onClick = ::submit
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // 退出登录
        TextButton(
            enabled = !loggingOut,
            onClick = {
                if (loggingOut) return@TextButton
                loggingOut = true
                scope.launch {
                    // Logout runs with `callServer = false`. Any failure is ignored, and the flag
                    // is reset afterwards so the button becomes usable again.
                    runCatching { container.appState.logout(callServer = false) }
                    loggingOut = false
                }
            }
        ) {
            Text(
                if (loggingOut) "退出中…" else "退出登录",
                color = textSecondary, fontSize = 14.sp
            )
        }
        Spacer(Modifier.height(20.dp))
    }
}
