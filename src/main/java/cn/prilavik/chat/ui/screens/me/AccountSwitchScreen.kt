/*
 * Shows the accounts this device remembers and lets the user switch to one, add a new one, or
 * remove one from the list. AccountSwitchScreen collects the account list and the signed-in user
 * from the app state. It keeps three pieces of local state: the account being switched, whether an
 * add is running, and the account waiting for removal confirmation. The derived busy flag blocks
 * back navigation, card taps, the add entries and the remove buttons until the running coroutine
 * finishes. AccountCard draws one row, and all actions go back to the screen through its
 * callbacks.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.LocalAccount
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.Pill
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.ui.theme.textTertiary

import kotlinx.coroutines.launch

/**
 * 账号切换。
 *
 * 展示本机历史登录账号，点哪个切到哪个（AppState.switchAccount），支持“添加账号”入口。
 */
@Composable
fun AccountSwitchScreen(
    container: AppContainer,
    onClose: () -> Unit,          // 仅返回
    onSwitched: () -> Unit,       // 切换成功
    onAddAccount: () -> Unit,     // 添加账号：先清本地登录态
) {
    val appState = container.appState
    // Both flows are collected with lifecycle awareness, so the list and the current-account
    // highlight recompose when the stored accounts or the signed-in user change.
    val accounts by appState.accounts.collectAsStateWithLifecycle()
    val me by appState.user.collectAsStateWithLifecycle()

    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Holds the userId of the account being switched, or null when no switch is running; it drives
    // both the busy flag and the spinner on that one card.
    var switchingId by remember { mutableStateOf<Long?>(null) }
    var adding by remember { mutableStateOf(false) }
    // A non-null value is what shows the removal dialog at the bottom of this screen; clearing it
    // closes the dialog.
    var pendingRemove by remember { mutableStateOf<LocalAccount?>(null) }

    // True while a switch or an add is in flight; both action functions check it again because a
    // tap can land before recomposition disables the controls.
    val busy = (switchingId != null) || adding

    // 切换或添加进行中时忽略返回
    BackHandler { if (!busy) onClose() }

    // Ignores taps while busy and taps on the account already signed in. switchingId is set before
    // launching, so busy becomes true immediately and a second tap is rejected.
    fun switchTo(account: LocalAccount) {
        if (busy || (me != null && account.userId == me!!.id)) return
        switchingId = account.userId
        scope.launch {
            // runCatching maps a thrown exception to false, so an error and a false return go down
            // the same failure path.
            val ok = runCatching { appState.switchAccount(account.userId) }.getOrDefault(false)
            // Cleared before branching, so the spinner stops and the controls unlock whether the
            // outcome is success, retry or re-login.
            switchingId = null
            if (ok) {
                // Navigation happens only after switchAccount reports success.
                onSwitched()
            } else if (container.session.getToken().isNotBlank()) {
                // token 未清空：可重试
                snack.showSnackbar("切换失败，请稍后重试")
            } else {
                // token 已清空：需重新登录
                snack.showSnackbar("该账号登录已过期，请重新登录")
                // An expired account is sent straight to the add-account flow without calling
                // logout here. The snackbar is shown first, and showSnackbar suspends until it is
                // dismissed or times out.
                onAddAccount()
            }
        }
    }

    // Calls logout(false) before handing over to onAddAccount. runCatching discards both the
    // result and any exception, so onAddAccount runs even if logout fails. adding is reset first
    // so the spinner clears.
    fun addAccount() {
        if (busy) return
        adding = true
        scope.launch {
            runCatching { appState.logout(false) }
            adding = false
            onAddAccount()
        }
    }

    // onBack uses the same busy guard as the BackHandler, so the toolbar arrow and the system back
    // behave alike.
    PageScaffold(
        title = "切换账号",
        onBack = { if (!busy) onClose() },
        snackbarHost = snack,
        bottomBar = {
            Surface(color = cardWhite) {
                // 添加账号行：虚线边框 + 整行点击
                val shape = RoundedCornerShape(16.dp)
                // Modifier order matters here. padding comes first, so the dashed outline is drawn
                // inside the margin. clip comes after drawBehind, so the ripple from clickable is
                // rounded to the same 16dp shape. The dash intervals 10f and 7f are in pixels, not
                // dp.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .drawBehind {
                            drawRoundRect(
                                color = orange.copy(alpha = 0.45f),
                                cornerRadius = CornerRadius(16.dp.toPx()),
                                style = Stroke(
                                    width = 1.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 7f))
                                )
                            )
                        }
                        .clip(shape)
                        .clickable(enabled = !busy) { addAccount() },
                    shape = shape,
                    color = Color.Transparent,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // While adding, a 16dp spinner takes the place of the 18dp icon, and the
                        // label stays in place.
                        if (adding) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp), color = orange, strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                        } else {
                            Icon(Icons.Filled.AddCircleOutline, null, modifier = Modifier.size(18.dp), tint = orange)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text("添加账号", color = orange, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        },
    ) { pad ->
        if (accounts.isEmpty()) {
            // 空态 + 添加账号
            Column(
                modifier = Modifier.padding(pad).fillMaxWidth().padding(top = 32.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The empty state appears only when the remembered list is empty. It offers a
                // second add entry that runs the same addAccount, so the same busy guard applies.
                Icon(
                    Icons.Filled.Person, null,
                    modifier = Modifier.size(34.dp),
                    tint = textTertiary
                )
                Spacer(Modifier.height(10.dp))
                Text("此设备暂无可切换的账号", color = textSecondary, fontSize = 15.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    "登录其他账号后会自动记录在此",
                    color = textTertiary, fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                // enabled follows busy, and addAccount re-checks busy, so a fast double tap cannot
                // start two logouts.
                Button(
                    onClick = { addAccount() },
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = cardWhite, contentColor = orange),
                    border = BorderStroke(1.dp, orange.copy(alpha = 0.6f)),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // The spinner is added in front of the label rather than replacing it, so the
                    // button widens while adding.
                    if (adding) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = orange, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("添加账号", fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(pad),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by userId keeps each card's identity stable when accounts are added or
                // removed. LazyColumn requires these keys to be unique, so the list must not hold
                // two entries with the same userId.
                items(accounts, key = { it.userId }) { acc ->
                    val isCurrent = me != null && acc.userId == me!!.id
                    // Only the card whose userId equals switchingId shows a spinner, while enabled
                    // is false on every card during any switch or add.
                    AccountCard(
                        account = acc,
                        isCurrent = isCurrent,
                        switching = switchingId == acc.userId,
                        enabled = !busy,
                        onClick = { switchTo(acc) },
                        onRemove = { pendingRemove = acc },
                    )
                }
            }
        }
    }

    // 移除账号（仅本机列表）
    pendingRemove?.let { acc ->
        ConfirmDialog(
            title = "移除账号",
            text = "将从本机列表移除「${acc.displayName}」，之后需要重新登录该账号才能切换。",
            confirmText = "移除",
            destructive = true,
            onConfirm = {
                pendingRemove = null
                scope.launch { removeAccountFromSwitcher(appState, acc) }
            },
            onDismiss = { pendingRemove = null },
        )
    }
}

/** 账号卡：整卡点击切换，移除为单独按钮。 */
@Composable
private fun AccountCard(
    account: LocalAccount,
    isCurrent: Boolean,
    switching: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    // The highlight border appears only on the current account. clip follows border, so the ripple
    // stays inside the rounded shape, and clickable is turned off for the current account as well
    // as while busy.
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isCurrent) Modifier.border(1.dp, orange.copy(alpha = 0.55f), shape) else Modifier)
            .clip(shape)
            // 当前账号不可点切换
            .clickable(enabled = enabled && !isCurrent) { onClick() },
        shape = shape,
        color = if (isCurrent) orangeSoft.copy(alpha = 0.35f) else cardWhite,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is fixed at 52dp in a circle; displayName is passed alongside the image
            // value.
            Avatar(account.avatar, account.displayName, 52.dp, shape = CircleShape)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so
                    // the pill still fits, without stretching a short name across the row.
                    Text(
                        account.displayName,
                        color = textMain, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    if (isCurrent) {
                        Spacer(Modifier.width(7.dp))
                        Pill("当前", orangeDeep, orangeSoft)
                    }
                }
                // Inside this Column, orange is the account's id string and hides the theme color
                // of the same name. The spinner further down is outside this block, so there
                // orange again means the theme color.
                val orange = account.orangeId
                // The id line is skipped when the id is null, empty or only whitespace, and the
                // name is then the only text.
                if (!orange.isNullOrBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "橘子号 $orange",
                        color = textSecondary, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // The trailing slot shows one of three things: a spinner while this card is switching,
            // a remove button for other accounts, or nothing for the current account. switchTo
            // never starts a switch on the current account, so the spinner and the current badge
            // never appear together.
            if (switching) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = orange, strokeWidth = 2.dp)
            } else if (!isCurrent) {
                // 移除按钮（当前账号不显示）：独立点击，不触发切换
                IconButton(onClick = onRemove, enabled = enabled, modifier = Modifier.size(32.dp)) {
                    // The icon's content description gives screen readers a label for the remove
                    // button, since the icon alone has no text.
                    Icon(
                        Icons.Filled.Close, "移除账号",
                        modifier = Modifier.size(15.dp), tint = textTertiary
                    )
                }
            }
            // 当前账号：右侧留白
        }
    }
}
