/*
 * Shows the membership shop: it loads the shop from container.wallet once on entry, then draws a
 * fixed benefits card followed by one card per VIP level, and lets the user buy a level through
 * two dialogs. All screen state lives in remembered Compose state inside VipShopScreen, while the
 * private card composables only receive values and a click callback. A purchase moves from a level
 * card's click to confirmTarget, then to payTarget once confirmed, then to buyVip with the entered
 * password, after which the shop is reloaded. The paying flag is checked by both dialogs, so a
 * second confirm is ignored while a request is running.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ShopInfo
import cn.prilavik.chat.data.model.VipLevelInfo
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PaymentPasswordDialog
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.components.VipBadge
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.gold
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.ui.theme.vipGradient
import kotlinx.coroutines.launch

/**
 * 权益项展示名：把后端返回的旧命名确定性改名。
 *   - 「金色昵称」→「等级昵称色」
 *   - 「专属标识」→「专属等级徽章」
 *   - 「至尊标识」→「至尊等级徽章」
 *   - 「至尊群特权」→「群人数与好友上限提升」
 *   - 「V N 标识」→「V N 等级徽章」
 * 其余文字（去掉首尾空白后）保持不变。
 */
private fun displayBenefit(raw: String): String = when (val text = raw.trim()) {
    "金色昵称" -> "等级昵称色"
    "专属标识" -> "专属等级徽章"
    "至尊标识" -> "至尊等级徽章"
    "至尊群特权" -> "群人数与好友上限提升"
    else -> if (text.matches(Regex("^V\\d\\s*标识$"))) text.replace("标识", "等级徽章") else text
}

/**
 * Fixed list drawn by VipBenefitsCard whatever the shop data says; its labels are already in
 * display naming, so they do not pass through displayBenefit.
 */
private val vipBenefitItems = listOf(
    VipBenefitItem(Icons.Filled.Stars, "专属等级徽章"),
    VipBenefitItem(Icons.Filled.Palette, "等级昵称色"),
    VipBenefitItem(Icons.Filled.PeopleAlt, "好友与群人数上限提升"),
    VipBenefitItem(Icons.Filled.HeadsetMic, "专属客服"),
)

// 会员商城：用橘子币开通会员等级。
@Composable
fun VipShopScreen(container: AppContainer, nav: Navigator) {
    // Host passed to PageScaffold; the purchase success message is shown through it.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Current user, used for the owned and renew labels on each level card and to check whether a
    // payment password exists; a null user counts as level 0 with no password.
    val me by container.appState.user.collectAsStateWithLifecycle()
    // shop stays null until the first successful load; a later failed load leaves the previous
    // value in place.
    var shop by remember { mutableStateOf<ShopInfo?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    // error only switches the screen to ErrorState while shop is still null, so a failed
    // pull-to-refresh after a successful load keeps the old list on screen and shows no error.
    var error by remember { mutableStateOf<String?>(null) }
    // 支付密码输入目标 + 错误 + 提交中
    var payTarget by remember { mutableStateOf<VipLevelInfo?>(null) }
    var payError by remember { mutableStateOf<String?>(null) }
    var paying by remember { mutableStateOf(false) }
    // confirmTarget holds the level whose confirm dialog is open and payTarget the level whose
    // password dialog is open; confirming clears confirmTarget in the same step that sets
    // payTarget.
    var confirmTarget by remember { mutableStateOf<VipLevelInfo?>(null) }

    // Fetches the shop and records either the result or an error message, using a generic message
    // when the exception has none; it catches every Exception, so callers can reset loading or
    // refreshing afterwards without their own try block.
    suspend fun load() {
        try {
            shop = container.wallet.shop()
            error = null
        } catch (e: Exception) {
            error = e.message ?: "加载失败，请稍后重试"
        }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // recomposition; loading starts true, so the spinner shows until it finishes.
    LaunchedEffect(Unit) {
        load()
        loading = false
    }

    PageScaffold(title = "会员商城", onBack = { nav.pop() }, snackbarHostState = snackbar) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(bg),
        ) {
            // Branch order matters: the spinner wins first, the error page appears only when there
            // is no shop to show, and any loaded shop goes to the refreshable list.
            when {
                loading -> LoadingState()
                error != null && shop == null -> ErrorState(error ?: "加载失败") {
                    scope.launch {
                        // Retry uses the full-screen spinner rather than the pull indicator,
                        // because there is no list to pull yet.
                        loading = true
                        load()
                        loading = false
                    }
                }
                else -> PullRefreshBox(
                    refreshing = refreshing,
                    onRefresh = {
                        scope.launch {
                            // The pull indicator is cleared after load returns, whether the load
                            // succeeded or failed, because load never throws.
                            refreshing = true
                            load()
                            refreshing = false
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Items are keyed by level, and Compose requires keys to be unique in a lazy
                    // list, so each level in vipLevels must be distinct; a null shop yields only
                    // the benefits card. currentLevel falls back to 0 without a user, so every
                    // card reads as not owned.
                    LazyColumn(
                        contentPadding = PaddingValues(vertical = 8.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // 会员权益总览
                        item(key = "vip_benefits") {
                            VipBenefitsCard()
                        }
                        // 会员阶梯
                        items(shop?.vipLevels ?: emptyList(), key = { it.level }) { info ->
                            VipLevelCard(
                                info = info,
                                currentLevel = me?.activeVipLevel ?: 0,
                                onClick = { confirmTarget = info },
                            )
                        }
                    }
                }
            }
        }
    }

    // 确认开通对话框 → 确认后进入支付密码输入
    confirmTarget?.let { target ->
        ConfirmDialog(
            title = "开通${target.name}",
            message = "确认花费 ${target.priceCoins} 橘子币开通 ${target.durationDays} 天${target.name}？",
            confirmText = "开通",
            onConfirm = {
                confirmTarget = null
                if (!paying) {
                    // Runs only when no purchase is in progress, so the target of a running
                    // request is never replaced; any message from an earlier failed attempt is
                    // cleared before the password dialog opens.
                    payError = null
                    payTarget = target
                }
            },
            onDismiss = { confirmTarget = null },
        )
    }

    // 支付密码：须输支付密码才下单；未设密码时提示去设置
    payTarget?.let { target ->
        val hasPayPwd = me?.hasPaymentPassword == true
        // When the user has no payment password, the dialog gets hasPaymentPassword false and
        // offers onSetPassword, which closes the dialog and opens the profile editor.
        PaymentPasswordDialog(
            title = "开通${target.name}",
            message = "确认花费 ${target.priceCoins} 橘子币开通 ${target.durationDays} 天${target.name}。",
            hasPaymentPassword = hasPayPwd,
            loading = paying,
            error = payError,
            onConfirm = { pwd ->
                if (!paying) {
                    // paying is set before the launch, so a repeated confirm tap is rejected by
                    // the check above; it also blocks onDismiss while the request runs.
                    paying = true
                    scope.launch {
                        // runCatching turns any thrown error into the dialog's error text and
                        // keeps the dialog open, so the user can retry with another password.
                        runCatching { container.wallet.buyVip(target, pwd) }
                            .onSuccess {
                                payTarget = null
                                // showSnackbar suspends until the snackbar is dismissed, so the
                                // reload below only runs after that, and paying stays true until
                                // both have finished.
                                snackbar.showSnackbar("已开通")
                                // 重载商城
                                load()
                            }
                            .onFailure { payError = it.message ?: "开通失败" }
                        // Reached after success or failure alike, because runCatching lets no
                        // exception skip this line, so the lock is always released.
                        paying = false
                    }
                }
            },
            onDismiss = { if (!paying) { payTarget = null; payError = null } },
            onSetPassword = { payTarget = null; nav.push(Route.EditProfile) },
        )
    }
}

/** 会员权益总览卡：四项会员权益。*/
@Composable
private fun VipBenefitsCard() {
    // Uses the same outer padding, corner radius and white background as VipLevelCard, so the
    // overview and the level cards line up as one column of cards.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(cardWhite)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Stars, null, Modifier.size(17.dp), tint = gold)
            Spacer(Modifier.width(6.dp))
            Text("会员专属权益", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = textMain)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "等级越高，身份标识与人数上限越尊贵",
            fontSize = 11.sp,
            color = textSecondary,
        )
        Spacer(Modifier.height(10.dp))
        // Each entry draws a rounded icon tile, a label that takes the remaining width, and a
        // trailing check mark; the check is drawn every time and does not depend on the user's
        // level.
        vipBenefitItems.forEach { benefit ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(orangeSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(benefit.icon, null, Modifier.size(16.dp), tint = orange)
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    benefit.label,
                    fontSize = 13.sp,
                    color = textMain,
                    modifier = Modifier.weight(1f),
                )
                Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = gold)
            }
        }
    }
}

/** 单档会员卡：等级徽章 + 名 + 价格 / 权益 / 描述 / 开通按钮。*/
@Composable
private fun VipLevelCard(info: VipLevelInfo, currentLevel: Int, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(cardWhite)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // VipBadge gets only the numeric level; the name beside it falls back to a generic
            // label when the server name is blank.
            VipBadge(level = info.level)
            Spacer(Modifier.width(6.dp))
            Text(
                info.name.ifBlank { "会员" },
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = textMain,
                modifier = Modifier.weight(1f),
            )
            // Price and duration come straight from the level info, so 300 coins for 30 days
            // renders as "300 币 / 30 天".
            Text(
                "${info.priceCoins} 币 / ${info.durationDays} 天",
                fontSize = 13.sp,
                color = gold,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(10.dp))
        // 权益：逐项勾选，旧命名经 displayBenefit 统一为展示名
        info.benefits.forEach { raw ->
            val b = displayBenefit(raw)
            // Each raw benefit is renamed by displayBenefit: " V3 标识 " is trimmed and becomes "V3
            // 等级徽章", but the V pattern accepts exactly one digit, so "V10 标识" keeps its text;
            // blank entries trim to an empty string and are skipped.
            if (b.isNotBlank()) Row(
                Modifier.padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                    Icon(Icons.Filled.Check, null, Modifier.size(13.dp), tint = orange)
                    Spacer(Modifier.width(5.dp))
                    Text(b, fontSize = 12.sp, color = textSecondary)
                }
        }
        // The description and its spacer are added only when the server text is not blank, so an
        // empty description leaves no gap.
        if (info.description.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(info.description, fontSize = 12.sp, color = textSecondary, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(12.dp))
        // The two labels use different tests: owned means currentLevel is at least this card's
        // level, while the button says renew for any level above 0. With currentLevel 2, a level-3
        // card shows the unlock hint next to a renew button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 当前等级已达本档 → 已拥有；否则提示解锁
            Text(
                if (currentLevel >= info.level) "已拥有该等级权益" else "解锁更多权益",
                fontSize = 11.sp,
                color = textSecondary,
                modifier = Modifier.weight(1f),
            )
            // The whole gradient pill is the click target; it calls onClick for every level,
            // including ones already owned, which opens the confirm dialog.
            Box(
                Modifier
                    .clip(RoundedCornerShape(15.dp))
                    .background(vipGradient)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 18.dp, vertical = 7.dp),
            ) {
                // 已有会员等级 → 续费；否则 → 开通
                Text(
                    if (currentLevel > 0) "续费" else "开通",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF5B3B00),
                )
            }
        }
    }
}
