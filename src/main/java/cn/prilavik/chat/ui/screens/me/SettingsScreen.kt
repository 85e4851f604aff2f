/*
 * Builds two Compose screens reached through the Navigator: a grouped settings page, and an about
 * page that checks the server's published version. Each screen keeps its own remembered UI state
 * and shows dialogs from boolean flags. The real work (cache clearing, logout, account deletion,
 * fetching the public config) runs in coroutines from rememberCoroutineScope or LaunchedEffect.
 * The settings page can open at a given SettingsSection: section titles write their layout
 * positions into a shared map, and an effect scrolls to the target once its offset is known.
 * SettingsRow and compareVersion are shared by both screens.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.prilavik.chat.R
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.notify.NotificationAccess
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.nav.SettingsSection
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import coil.imageLoader
import kotlinx.coroutines.launch

/**
 * Shows the settings page. A non-null section names the group to scroll to after layout, and null
 * leaves the page at the top. Dialog flags and in-flight flags live in remember state, so they
 * survive recomposition but start fresh each time the screen enters composition.
 */
@Composable
fun SettingsScreen(container: AppContainer, nav: Navigator, section: SettingsSection? = null) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val appState = container.appState
    // One snackbar host is handed to PageScaffold and reused by both the cache-clearing flow and
    // the account-deletion failure path.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val scrollState = rememberScrollState()

    // 缓存大小（图片磁盘缓存体积）
    val cacheBytes = remember { mutableLongStateOf(0L) }
    // Reads the current size of the image loader's disk cache into cacheBytes, storing 0 when the
    // loader has no disk cache. It runs once on entry and again right after the caches are
    // cleared.
    fun refreshCache() {
        val size = context.imageLoader.diskCache?.size ?: 0L
        cacheBytes.longValue = size
    }
    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { refreshCache() }

    var showClearCache by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    // Set when logout is confirmed and read by both the confirm guard and the button label.
    val loggingOutState = remember { mutableStateOf(false) }
    var loggingOut by loggingOutState

    // 通知权限状态（每次回到设置页刷新一次）
    val notifEnabled = remember { mutableStateOf(NotificationAccess.enabled(context)) }
    // Re-reads notification access on every ON_RESUME, so coming back from the system settings
    // opened by the permission row updates its subtitle without a tap. Keying on lifecycleOwner
    // means a new owner gets a fresh observer, and onDispose removes the old one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) notifEnabled.value = NotificationAccess.enabled(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    var showDeleteAccount by remember { mutableStateOf(false) }
    // Cleared each time the delete dialog opens, so an earlier attempt's password is never
    // prefilled.
    var deletePwd by remember { mutableStateOf("") }
    // True while the delete request runs. It disables the field, both buttons and outside
    // dismissal, and only the failure path sets it back.
    var deletingAccount by remember { mutableStateOf(false) }

    // 锚点：记录各分组标题距顶部的坐标，用于跳转到指定区块。
    val sectionOffsets = remember { mutableStateOf<Map<SettingsSection, Int>>(emptyMap()) }
    // Makes the jump happen at most once while this screen stays composed, so later layout passes
    // that rewrite offsets never pull the user back.
    val didDeepLink = remember { mutableStateOf(false) }
    // Keyed on the offset map so it restarts as titles report positions. Trace with section =
    // NOTIFY_CHAT: the first run finds an empty map and returns. After layout, the map holds ACCOUNT
    // and NOTIFY_CHAT, so the effect restarts, scrolls to NOTIFY_CHAT's y and sets the flag.
    // mutableStateOf compares values by equality by default, so rewriting identical offsets does
    // not restart it.
    LaunchedEffect(section, sectionOffsets.value) {
        val target = section ?: return@LaunchedEffect
        if (didDeepLink.value) return@LaunchedEffect
        val y = sectionOffsets.value[target] ?: return@LaunchedEffect
        scrollState.animateScrollTo(y)
        didDeepLink.value = true
    }

    PageScaffold(title = "设置", onBack = { nav.pop() }, snackbarHostState = snackbarHostState) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scrollState)
                .padding(horizontal = 15.dp, vertical = 12.dp)
        ) {
            // Each title writes its offset under its own key. A target section that never gets an
            // entry leaves the effect returning early, and no scroll happens.
            SettingsSectionTitle(
                "账号与安全",
                Modifier.onGloballyPositioned {
                    // The title's y within its parent, in pixels, truncated to Int because
                    // animateScrollTo takes an Int pixel value.
                    val y = it.positionInParent().y.toInt()
                    // Adding a pair replaces any earlier entry for the same key, so repeated
                    // layout passes keep exactly one offset per section.
                    sectionOffsets.value = sectionOffsets.value + (SettingsSection.ACCOUNT to y)
                }
            )
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column {
                    SettingsRow(
                        Icons.Filled.Lock,
                        "修改登录密码",
                        "定期更换密码，保护账号安全",
                        onClick = { nav.push(Route.EditProfile) }
                    )
                    SettingsRow(
                        Icons.Filled.LockReset,
                        "重置支付密码",
                        "通过密保邮箱验证码重置",
                        onClick = { nav.push(Route.EditProfile) }
                    )
                    // Opening the delete dialog clears the password first. The red title and
                    // subtitle mark this row as destructive.
                    SettingsRow(
                        Icons.Filled.PersonRemove,
                        "注销账号",
                        "永久删除账号与数据，不可恢复",
                        onClick = {
                            deletePwd = ""
                            showDeleteAccount = true
                        },
                        titleColor = androidx.compose.ui.graphics.Color(0xFFFF5252),
                        subtitleColor = androidx.compose.ui.graphics.Color(0xFFFF8A8A)
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            SettingsSectionTitle(
                "通用",
                Modifier.onGloballyPositioned {
                    val y = it.positionInParent().y.toInt()
                    sectionOffsets.value = sectionOffsets.value + (SettingsSection.NOTIFY_CHAT to y)
                }
            )
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column {
                    // The subtitle follows notifEnabled, which is refreshed on resume. A click
                    // always opens the system notification settings, and the toast hint appears
                    // only if access was off at click time.
                    SettingsRow(
                        Icons.Filled.NotificationsActive,
                        "系统通知权限",
                        if (notifEnabled.value) "已开启消息通知，可随时关闭" else "未开启，开启后可及时收到消息",
                        onClick = {
                            NotificationAccess.openAppNotificationSettings(context)
                            if (!notifEnabled.value) {
                                Toast.makeText(context, "请在系统设置中开启通知权限", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                    SettingsRow(
                        Icons.Filled.Settings,
                        "通知设置",
                        "聊天内可单独设置会话通知",
                        onClick = { NotificationAccess.openSettings(context) }
                    )
                    // Only raises the confirmation flag; the clearing itself happens in the
                    // dialog's onConfirm.
                    SettingsRow(
                        Icons.Filled.DeleteSweep,
                        "清除缓存",
                        "清除已下载的图片缓存，不影响聊天记录",
                        onClick = { showClearCache = true }
                    )
                    SettingsRow(
                        Icons.Filled.PrivacyTip,
                        "隐私政策与协议",
                        "了解我们如何保护你的个人信息",
                        onClick = { nav.push(Route.PrivacyPolicy) }
                    )
                    SettingsRow(
                        Icons.Filled.Info,
                        "关于橘子聊",
                        "",
                        onClick = { nav.push(Route.About) }
                    )
                }
            }

            Spacer(Modifier.height(28.dp))

            // The whole pill is the click target and only opens the confirm dialog. Its label
            // switches to the in-progress text once loggingOut is set.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(cardWhite, RoundedCornerShape(24.dp))
                    .clickable { showLogout = true },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    if (loggingOut) "退出中…" else "退出登录",
                    color = androidx.compose.ui.graphics.Color(0xFFFF5252),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // ── 清除缓存确认 ──
    if (showClearCache) {
        // The dialog closes before the coroutine starts. The coroutine clears the image loader's
        // disk cache (on the IO dispatcher) and memory cache, skipping either one if it is null.
        // It then re-reads the size and shows a short snackbar.
        ConfirmDialog(
            title = "清除缓存",
            message = "将清除已下载的图片缓存，不会删除聊天记录。确定继续？",
            confirmText = "清除",
            onConfirm = {
                showClearCache = false
                scope.launch { clearCacheAndNotify(context, snackbarHostState, cacheBytes) }
            },
            onDismiss = { showClearCache = false }
        )
    }

    // ── 退出登录确认 ──
    if (showLogout) {
        // The loggingOut check stops a second confirm from starting another logout call. The flag
        // is reset once the logout call returns, whether it worked or not.
        ConfirmDialog(
            title = "退出登录",
            message = "退出后需要重新登录才能继续聊天。",
            confirmText = "退出",
            onConfirm = {
                if (!loggingOut) {
                    showLogout = false
                    loggingOut = true
                    scope.launch { logoutAndReset(appState, loggingOutState) }
                }
            },
            onDismiss = { showLogout = false },
            destructive = true
        )
    }

    // ── 注销账号：二次输入密码确认（不可逆）──
    if (showDeleteAccount) {
        // Tapping outside or pressing back dismisses the dialog only when no deletion is running,
        // so the request cannot lose its dialog midway.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { if (!deletingAccount) showDeleteAccount = false },
            title = { Text("注销账号", fontWeight = FontWeight.Bold, fontSize = 17.sp) },
            text = {
                Column {
                    Text(
                        "注销后账号、聊天记录、好友关系与虚拟资产将被永久删除且无法恢复，请确认已备份重要内容。",
                        color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    // The field is disabled while deleting, and the password transformation masks
                    // what is typed. The confirm button below stays disabled until the text is
                    // non-blank.
                    AppTextField(value = deletePwd, onValueChange = { deletePwd = it }, placeholder = "请输入登录密码确认", enabled = !deletingAccount, visualTransformation = PasswordVisualTransformation())
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (deletingAccount) return@TextButton
                        deletingAccount = true
                        scope.launch {
                            // Only failure is handled here. The flag is reset so the user can
                            // retry, and the exception's message, or the generic fallback when it
                            // has none, is shown in the snackbar. On success, the dialog and flag
                            // are left as they are.
                            runCatching {
                                appState.deleteAccount(deletePwd)
                            }.onFailure {
                                deletingAccount = false
                                snackbarHostState.showSnackbar(it.message ?: "注销失败")
                            }
                        }
                    },
                    enabled = deletePwd.isNotBlank() && !deletingAccount
                ) { Text(if (deletingAccount) "处理中…" else "确认注销", color = androidx.compose.ui.graphics.Color(0xFFFF5252)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteAccount = false }, enabled = !deletingAccount) { Text("取消") } },
            shape = RoundedCornerShape(16.dp),
            containerColor = cardWhite
        )
    }
}

/**
 * Caption above each settings group. The caller's modifier comes before the padding, so an
 * onGloballyPositioned passed in measures the caption's outer bounds, padding included.
 */
@Composable
private fun SettingsSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier = modifier.padding(start = 4.dp, bottom = 6.dp),
        color = textSecondary,
        fontSize = 12.sp
    )
}

/**
 * One tappable list row: an icon tile, then title and subtitle in a column weighted to fill the
 * remaining width, then a chevron. The whole row is the click target. Colours default to the
 * theme's main and secondary text, and callers override them for destructive rows. Icons carry no
 * content description, so the row's text is all that accessibility services read.
 */
@Composable
internal fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    titleColor: androidx.compose.ui.graphics.Color = textMain,
    subtitleColor: androidx.compose.ui.graphics.Color = textSecondary
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(orangeSoft, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = orange)
        }
        Spacer(Modifier.width(9.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = titleColor,
                fontSize = 15.sp
            )
            Text(
                text = subtitle,
                color = subtitleColor,
                fontSize = 11.sp
            )
        }
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = textSecondary
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 关于橘子聊（独立设置页面：logo / 版本号 / 检查更新 / 官网 / 隐私与协议）
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun AboutScreen(container: AppContainer, nav: Navigator) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    var config by remember { mutableStateOf<PublicConfig?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Fetches the public config once. Any exception becomes null, and loading is set false either
    // way, so the page always settles into a version or the fallback text.
    LaunchedEffect(Unit) {
        config = runCatching { container.auth.publicConfig() }.getOrNull()
        loading = false
    }

    // A missing config and a missing version both become a trimmed empty string, which the blank
    // checks below treat as unavailable.
    val serverVersion = config?.version.orEmpty().trim()
    val downloadUrl = config?.downloadUrl.orEmpty().trim()
    // An update exists only when the server version is non-blank and compares greater than the
    // version literal written here. For example, "3.2.0" gives [3,2,0] against [3,1,3]; index 1
    // has 2 > 1, so the result is positive. "3.1.3" compares equal and gives 0, so there is no
    // update.
    val hasUpdate = serverVersion.isNotBlank() && compareVersion(serverVersion, "3.1.3") > 0
    // loading is checked first, so the text reads as checking during the fetch even though
    // serverVersion is still blank. The subtitle below follows the same order of cases.
    val latestTitle = when {
        loading -> "正在检查更新…"
        serverVersion.isBlank() -> "暂时无法获取版本信息"
        hasUpdate -> "发现新版本 $serverVersion"
        else -> "已是最新版本"
    }
    val latestSubtitle = when {
        loading -> "正在获取服务器版本"
        serverVersion.isBlank() -> "请检查网络后重新进入本页"
        hasUpdate -> "建议下载新版本以获得最新功能与修复"
        else -> "你正在使用最新版本"
    }

    PageScaffold(title = "关于橘子聊", onBack = { nav.pop() }, snackbarHostState = snackbarHostState) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
        ) {
            Spacer(Modifier.height(34.dp))
            Image(
                painter = painterResource(R.drawable.logo_prilavik),
                contentDescription = "橘子聊",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(92.dp)
                    .background(cardWhite, RoundedCornerShape(24.dp))
            )
            Spacer(Modifier.height(14.dp))
            Text(
                "橘子聊",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = textMain,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "当前版本 3.1.3 (50)",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = textSecondary,
                fontSize = 12.sp
            )
            Text(
                if (loading) "服务器版本检测中…" else if (serverVersion.isNotBlank()) "服务器版本 $serverVersion" else "服务器版本暂时无法获取",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 2.dp),
                color = textSecondary,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(16.dp))
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column {
                    // 检查更新 / 下载新版本
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Opening the link needs both an update and a non-blank download
                                // url. A failed startActivity, such as an
                                // ActivityNotFoundException, shows a toast instead of crashing.
                                // Otherwise the click only toasts the current title, so during
                                // loading it repeats the checking text.
                                if (hasUpdate && downloadUrl.isNotBlank()) {
                                    runCatching {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, downloadUrl.toUri()))
                                    }.onFailure {
                                        Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Toast.makeText(context, latestTitle, Toast.LENGTH_SHORT).show()
                                }
                            }
                            .padding(horizontal = 15.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The tile's icon follows hasUpdate, so it changes once the fetch
                        // finishes.
                        AvatarUpdateState(hasUpdate)
                        Spacer(Modifier.width(9.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(latestTitle, color = textMain, fontSize = 15.sp)
                            Text(latestSubtitle, color = textSecondary, fontSize = 11.sp)
                        }
                        Spacer(Modifier.width(9.dp))
                        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(17.dp), tint = textSecondary)
                    }
                    // Any failure to open the browser is caught by runCatching, and nothing is
                    // shown to the user.
                    SettingsRow(Icons.Filled.Language, "官方网站", "访问橘子聊官方网站与服务说明", onClick = {
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, "https://www.app-home.example".toUri())) }
                    })
                }
            }

            Spacer(Modifier.height(14.dp))
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column {
                    SettingsRow(Icons.Filled.PrivacyTip, "隐私政策与协议", "了解我们如何保护你的个人信息", onClick = {
                        nav.push(Route.PrivacyPolicy)
                    })
                    // Shares SettingsRow with the settings page; this row pushes the help and
                    // feedback route.
                    SettingsRow(Icons.Filled.Forum, "联系我们", "QQ 群：100000000", onClick = { nav.push(Route.HelpFeedback) })
                }
            }

            Spacer(Modifier.height(30.dp))
            Text(
                "© 2026 橘子聊",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = textSecondary,
                fontSize = 11.sp
            )
            Text(
                "让每一次聊天都甜甜的",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 4.dp),
                color = textSecondary.copy(alpha = 0.7f),
                fontSize = 10.sp
            )
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Icon tile for the update row: a bell when an update exists, a check mark otherwise. It uses the
 * same soft orange tile as SettingsRow, slightly larger.
 */
@Composable
private fun AvatarUpdateState(hasUpdate: Boolean) {
    Box(
        modifier = Modifier
            .size(34.dp)
            .background(orangeSoft, RoundedCornerShape(11.dp)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = if (hasUpdate) Icons.Filled.NotificationsActive else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = orange
        )
    }
}

/**
 * Compares two version strings part by part as numbers and returns a negative, zero or positive
 * Int from Int.compareTo. Each side is trimmed, a leading v or V is removed, and the string is
 * split on dots, hyphens, plus signs and spaces, with blank pieces dropped. Each piece keeps only
 * its leading digits. A piece with no leading digits, or one too large for Int, counts as 0.
 */
fun compareVersion(a: String, b: String): Int {
    // Example: "v3.2.0-beta" becomes "3.2.0-beta", then [3, 2, 0, 0], since "beta" has no leading
    // digits. Likewise "12rc1" becomes 12.
    val left = a.trim().removePrefix("v").removePrefix("V")
        .split('.', '-', '+', ' ')
        .filter { it.isNotBlank() }
        .map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val right = b.trim().removePrefix("v").removePrefix("V")
        .split('.', '-', '+', ' ')
        .filter { it.isNotBlank() }
        .map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    // The shorter list is padded with zeros, so "3.1" equals "3.1.0". Parts are compared as
    // numbers, so "3.1.10" beats "3.1.9" at index 2 because 10 > 9.
    val max = maxOf(left.size, right.size)
    for (i in 0 until max) {
        val l = left.getOrElse(i) { 0 }
        val r = right.getOrElse(i) { 0 }
        // The first differing part decides and later parts are never read. For example, "4.0"
        // beats "3.9.9" at index 0.
        if (l != r) return l.compareTo(r)
    }
    // Reached when every part matches, including two inputs with no usable pieces, since both
    // yield empty lists.
    return 0
}
