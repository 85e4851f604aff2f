/*
 * Builds the permissions-and-privacy settings screen: a main page of cards, plus two sub-pages
 * that take its place while their saveable flags are set. The friend-adding sub-page loads
 * PrivacySettings once through container.social.privacy() and keeps it in local state. Every later
 * edit goes through submitFriendAddSettings. That helper shows the new state at once, sends only
 * the changed fields to updatePrivacy, and then either adopts the server's reply or restores the
 * old state. A shared saving flag blocks a second request while one is in flight and disables the
 * rows. The permission sub-page only sends the user to the system's app details settings.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.api.FriendChannelsDto
import cn.prilavik.chat.data.api.PrivacyUpdateReq
import cn.prilavik.chat.data.model.FriendChannels
import cn.prilavik.chat.data.model.PrivacySettings
import cn.prilavik.chat.ui.components.AppTextField
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.isDark
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeDeep
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shown in list order by PermissionManagePage. Every entry's button opens the same system settings
 * page, whichever permission it describes.
 */
private val permissionEntries = listOf(
    PermissionEntry(Icons.Filled.CameraAlt, "相机", "用于扫一扫、拍摄头像与聊天照片，仅在你主动使用时开启。"),
    PermissionEntry(Icons.Filled.PhotoLibrary, "相册", "用于选择并发送图片、设置头像，只读取你主动选择的照片。"),
    PermissionEntry(Icons.Filled.Mic, "麦克风", "用于录制和发送语音消息，不会在后台录音。"),
    PermissionEntry(Icons.Filled.NotificationsActive, "通知", "用于接收新消息提醒，可随时在系统设置中关闭。"),
)

/**
 * Rendered in list order as PrivacyBullet rows in the main page's privacy card.
 */
private val privacyPoints = listOf(
    "聊天内容仅用于消息传递与同步，不会用于广告推送，也不会提供给第三方。",
    "相机、相册、麦克风只在你主动使用对应功能时调用，不会在后台采集。",
    "不收集通讯录、位置、通话记录等与聊天无关的个人信息。",
    "你可以随时在系统设置中关闭权限，已收发的消息仍可正常查看。",
)

/**
 * Values are sent as friendAddMode and compared with it; question and confirm open
 * the question dialog in selectMode.
 */
private val friendModeOptions = listOf(
    FriendModeOption("anyone", "允许任何人", "任何人都可以直接添加你为好友"),
    FriendModeOption("verify", "需要验证信息", "对方填写验证信息，由你确认"),
    FriendModeOption("question", "需要正确回答问题", "答对验证问题即可添加"),
    FriendModeOption("confirm", "需要回答问题并由我确认", "答对问题后仍需你同意"),
)

/**
 * The key strings must match the branches in toggleChannel and ChannelOption.checked. checked maps
 * any key other than group and qr to the card flag, so an added key would read and show card's
 * value.
 */
private val channelOptions = listOf(
    ChannelOption("group", Icons.Filled.Groups, "群聊", "允许在群聊中添加我"),
    ChannelOption("qr", Icons.Filled.QrCode2, "我的二维码", "允许扫码添加我"),
    ChannelOption("card", Icons.Filled.Badge, "好友发送的名片", "允许通过名片添加我"),
)

/**
 * Each value is sent as momentVisibility and compared with the current momentVisibility to pick
 * the selected radio row.
 */
private val momentVisibilityOptions = listOf(
    MomentVisibilityOption("all", "所有人", "所有橘子聊用户都能查看"),
    MomentVisibilityOption("friends", "仅好友", "只有好友可以查看"),
    MomentVisibilityOption("self", "仅自己", "朋友圈仅自己可见"),
)

@Composable
fun PermissionsPrivacyScreen(container: AppContainer, nav: Navigator) {
    // 二级页开关；rememberSaveable 让页面重建后仍停留在对应二级页
    val showFriendSettings = rememberSaveable { mutableStateOf(false) }
    val showPermissionPage = rememberSaveable { mutableStateOf(false) }

    // A sub-page replaces the whole main page by returning early. The friend-settings flag is
    // tested first, so it wins if both flags are true. Each back lambda clears only its own flag,
    // which brings the main page back without touching the navigator.
    if (showFriendSettings.value) {
        FriendAddSettingsPage(container = container, back = { showFriendSettings.value = false })
        return
    }
    if (showPermissionPage.value) {
        PermissionManagePage(back = { showPermissionPage.value = false })
        return
    }

    // This page has its own snackbar host, and each sub-page creates another, so a message appears
    // only on the page that raised it.
    val snack = remember { SnackbarHostState() }
    PageScaffold(title = "权限与隐私", onBack = { nav.pop() }, snackbarHostState = snack) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            SectionLabel("社交设置")
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                // The card gets the saveable flag itself rather than a callback. Setting it to
                // true makes the next recomposition show FriendAddSettingsPage.
                socialSettingsCard(showFriendSettings = showFriendSettings)
            }

            Spacer(Modifier.height(10.dp))
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                friendRequestCard(nav = nav)
            }

            Spacer(Modifier.height(18.dp))
            SectionLabel("权限管理")
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                // Likewise gets the flag that switches this screen to PermissionManagePage.
                permissionCard(showPermissionPage = showPermissionPage)
            }

            Spacer(Modifier.height(18.dp))
            SectionLabel("隐私说明")
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column(
                    Modifier.padding(start = 15.dp, end = 15.dp, top = 14.dp, bottom = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    privacyPoints.forEach { point -> PrivacyBullet(point) }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text(
                "权限由系统统一管理，橘子聊不会读取你未授权的内容。",
                fontSize = 11.sp, lineHeight = 16.sp, color = textSecondary,
                modifier = Modifier.padding(horizontal = 5.dp),
            )
            Spacer(Modifier.height(28.dp))
        }
    }
}

// ══════════════════════════════════════════════════════════════
// 二级页：权限管理
// ══════════════════════════════════════════════════════════════
@Composable
private fun PermissionManagePage(back: () -> Unit) {
    // While this sub-page is shown, system back calls back(), which clears the flag and returns to
    // the main page instead of popping the navigator.
    BackHandler(onBack = back)
    val context = LocalContext.current
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    /** 跳转系统设置（应用详情页，从中进入「权限」即可授权/拒绝） */
    fun openSystemSettings() {
        // A "package" URI built from this app's packageName makes the details page open for this
        // app only.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
        // startActivity throws when no activity can handle the intent. The failure is caught and
        // reported in a snackbar, launched in the remembered scope because showSnackbar suspends.
        runCatching { context.startActivity(intent) }
            .onFailure { scope.launch { snack.showSnackbar("无法打开系统设置，请手动前往") } }
    }

    PageScaffold(title = "权限管理", onBack = back, snackbarHostState = snack) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            Surface(shape = RoundedCornerShape(16.dp), color = cardWhite) {
                Column {
                    // A divider is drawn before every row except index 0, so the four entries get
                    // three dividers between them.
                    permissionEntries.forEachIndexed { i, entry ->
                        if (i > 0) SettingDivider()
                        PermissionRow(entry = entry, onClick = { openSystemSettings() })
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "权限由系统统一管理，你可以随时在系统设置中开启或关闭；关闭后仅影响对应功能，不影响已收发的消息。",
                fontSize = 11.5.sp, lineHeight = 17.sp, color = textSecondary,
                modifier = Modifier.padding(horizontal = 5.dp),
            )
            Spacer(Modifier.height(28.dp))
        }
    }
}

// ══════════════════════════════════════════════════════════════
// 二级页：加好友的方式
// ══════════════════════════════════════════════════════════════
@Composable
private fun FriendAddSettingsPage(container: AppContainer, back: () -> Unit) {
    // System back returns to the main page, the same as the title bar's back action.
    BackHandler(onBack = back)
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Stays null until the first successful load. Every action function below returns early while
    // it is null, so nothing can be submitted before data arrives.
    val settings = remember { mutableStateOf<PrivacySettings?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // True while an update request is running. It is shared with submitFriendAddSettings and
    // FriendAddBlockSwitch and disables every row and switch on this page.
    val saving = remember { mutableStateOf(false) }

    // 验证问题弹窗
    val questionDialog = remember { mutableStateOf(false) }
    // Holds the mode, "question" or "confirm", that saveQuestion will submit when the dialog is
    // confirmed.
    val questionMode = remember { mutableStateOf("question") }
    val questionText = remember { mutableStateOf("") }
    val answerText = remember { mutableStateOf("") }
    val questionError = remember { mutableStateOf<String?>(null) }

    // On success it replaces the settings and clears any earlier error. On failure the current
    // settings are kept and the message is stored only when showError is true. It never touches
    // loading; each caller sets and clears that flag.
    suspend fun load(showError: Boolean) {
        try {
            settings.value = container.social.privacy()
            loadError.value = null
        } catch (e: Exception) {
            if (showError) loadError.value = e.message ?: "加载失败，请稍后重试"
        }
    }
    // 进入页面时加载一次
    LaunchedEffect(Unit) {
        // Runs once when the page enters composition. loading is cleared whatever the outcome, so
        // the when below then shows either the error screen or the content.
        load(true)
        loading.value = false
    }

    // Binds this page's states to the shared helper, so callers pass only the request and the
    // expected new state.
    fun submit(req: PrivacyUpdateReq, newState: PrivacySettings) =
        submitFriendAddSettings(scope, saving, settings, container, snack, req, newState)

    // The question is prefilled from the current settings, but the answer field always starts
    // empty. The dialog's placeholder tells the user whether an answer is already stored.
    fun openQuestionDialog(mode: String) {
        val cur = settings.value ?: return
        questionMode.value = mode
        questionText.value = cur.friendQuestion
        answerText.value = ""
        questionError.value = null
        questionDialog.value = true
    }

    fun selectMode(mode: String) {
        val cur = settings.value ?: return
        // Re-tapping the current mode does nothing for "anyone" and "verify". "question" and
        // "confirm" still reopen the dialog so the question can be edited. For example, if the
        // mode is "verify", tapping "verify" returns here; if it is "question", tapping "question"
        // opens the dialog.
        if (cur.friendAddMode == mode && mode != "question" && mode != "confirm") return
        when (mode) {
            // 验证类方式先弹问题设置框，确认后才提交
            "question", "confirm" -> openQuestionDialog(mode)
            else -> submit(
                PrivacyUpdateReq(friendAddMode = mode),
                cur.copy(friendAddMode = mode),
            )
        }
    }

    // Nothing is sent until the dialog is confirmed. Mode, question and answer then go in one
    // request, so the mode switch and the stored question are applied together.
    fun saveQuestion() {
        val cur = settings.value ?: return
        val q = questionText.value.trim()
        val a = answerText.value.trim()
        // Validation errors leave the dialog open and show the message below the fields.
        if (q.isBlank()) { questionError.value = "请输入验证问题"; return }
        // An answer is required only when none exists yet. With hasFriendAnswer true and a blank
        // answer, the request carries friendAnswer = null, and the local state keeps
        // hasFriendAnswer true.
        if (!cur.hasFriendAnswer && a.isBlank()) { questionError.value = "请设置验证答案"; return }
        // The dialog closes before the request starts; the optimistic update shows the new mode
        // right away.
        questionDialog.value = false
        val mode = questionMode.value
        // 答案留空 = 不修改（只改了问题）
        submit(
            PrivacyUpdateReq(friendAddMode = mode, friendQuestion = q, friendAnswer = a.ifBlank { null }),
            cur.copy(
                friendAddMode = mode,
                friendQuestion = q,
                hasFriendAnswer = cur.hasFriendAnswer || a.isNotBlank(),
            ),
        )
    }

    // Flips only the named flag but sends the whole three-flag channel set as a DTO. An unknown
    // key leaves the channels unchanged and still submits them.
    fun toggleChannel(key: String, on: Boolean) {
        val cur = settings.value ?: return
        val next = when (key) {
            "group" -> cur.friendChannels.copy(group = on)
            "qr" -> cur.friendChannels.copy(qr = on)
            "card" -> cur.friendChannels.copy(card = on)
            else -> cur.friendChannels
        }
        submit(PrivacyUpdateReq(friendChannels = next.toDto()), cur.copy(friendChannels = next))
    }

    PageScaffold(title = "加我为好友的方式", onBack = back, snackbarHostState = snack) { padding ->
        when {
            // Branch order matters. The spinner covers every load, including a retry. The error
            // screen needs both an error and no data. Every other case shows the content.
            loading.value -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = orange, strokeWidth = 2.dp) }

            loadError.value != null && settings.value == null -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(loadError.value ?: "", fontSize = 12.sp, color = textSecondary)
                    Spacer(Modifier.height(10.dp))
                    Box(
                        Modifier.clickable {
                            // loading is set before launching so the spinner replaces the error
                            // screen at once. A successful load clears loadError, and the content
                            // is shown next.
                            loading.value = true
                            scope.launch {
                                load(true)
                                loading.value = false
                            }
                        }.padding(horizontal = 18.dp, vertical = 8.dp),
                    ) { Text("重新加载", color = orange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }
            }

            else -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp),
            ) {
                Spacer(Modifier.height(12.dp))
                SettingsCard(title = "好友申请", subtitle = "控制谁能添加你为好友") {
                    // Drawn only once settings exist. It receives the same state objects that
                    // submitFriendAddSettings takes.
                    settings.value?.let { FriendAddBlockSwitch(it, scope, container, saving, settings, snack).Content() }
                }
                Spacer(Modifier.height(14.dp))
                SettingsCard(title = "加我为好友的方式") {
                    friendModeOptions.forEachIndexed { i, opt ->
                        if (i > 0) SettingDivider()
                        // A row is selected when friendAddMode equals its value. All rows are
                        // disabled while saving, so a second tap cannot start another request.
                        ModeRow(
                            title = opt.title,
                            subtitle = opt.subtitle,
                            selected = settings.value?.friendAddMode == opt.value,
                            enabled = !saving.value,
                            onSelect = { selectMode(opt.value) },
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // 加我为好友的渠道
                SettingsCard(title = "加我为好友的渠道", subtitle = "未选中任何渠道，其他用户将无法通过对应渠道添加你。") {
                    // When settings is null, ch is null and every switch shows as off.
                    val ch = settings.value?.friendChannels
                    channelOptions.forEachIndexed { i, opt ->
                        if (i > 0) SettingDivider()
                        SettingSwitchRow(
                            icon = opt.icon,
                            title = opt.title,
                            subtitle = opt.subtitle,
                            checked = ch != null && opt.checked(ch),
                            enabled = !saving.value,
                            onCheckedChange = { toggleChannel(opt.key, it) },
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // 在线状态开关，后面是朋友圈可见范围；和上面一样只提交改动的字段
                SettingsCard(title = "在线与动态", subtitle = "仅影响他人看到的状态，不影响聊天") {
                    // cur is a snapshot taken at composition. The lambdas below build their new
                    // state from it and recompose with fresh data after each change.
                    val cur = settings.value
                    SettingSwitchRow(
                        icon = Icons.Filled.Visibility,
                        title = "展示在线状态",
                        subtitle = "关闭后好友看不到你的在线状态",
                        checked = cur?.showOnlineStatus == true,
                        enabled = !saving.value,
                        onCheckedChange = { on -> cur?.let { submit(PrivacyUpdateReq(showOnlineStatus = on), it.copy(showOnlineStatus = on)) } },
                    )
                    SettingDivider()
                    Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp, 16.dp, 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("朋友圈可见范围", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    }
                    // Unlike the friend-mode list, these rows have no dividers between them.
                    momentVisibilityOptions.forEach { opt ->
                        ModeRow(
                            title = opt.title,
                            subtitle = opt.subtitle,
                            selected = cur?.momentVisibility == opt.value,
                            enabled = !saving.value,
                            onSelect = { cur?.let { submit(PrivacyUpdateReq(momentVisibility = opt.value), it.copy(momentVisibility = opt.value)) } },
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "该选项设置保存后将立即生效。",
                    fontSize = 11.5.sp, lineHeight = 17.sp, color = textSecondary,
                    modifier = Modifier.padding(horizontal = 5.dp),
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }

    // Drawn after the scaffold as a separate dialog. Dismissing it keeps the typed text, but
    // openQuestionDialog resets both fields the next time.
    if (questionDialog.value) {
        AlertDialog(
            onDismissRequest = { questionDialog.value = false },
            confirmButton = { TextButton(onClick = { saveQuestion() }) { Text("确定", color = orange) } },
            dismissButton = { TextButton(onClick = { questionDialog.value = false }) { Text("取消", color = textSecondary) } },
            title = { Text("设置验证问题", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) },
            text = {
                Column {
                    Text(
                        "好友申请时需要回答正确才能添加你，答案仅用于校验，不会展示给对方。",
                        fontSize = 12.sp, lineHeight = 18.sp, color = textSecondary,
                    )
                    Spacer(Modifier.height(12.dp))
                    AppTextField(
                        value = questionText.value,
                        onValueChange = { questionText.value = it.take(80); questionError.value = null },
                        placeholder = "输入验证问题，如：我的生日是？",
                        maxLines = 3,
                        minLines = 2,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Only changes the placeholder; an empty answer field still means "keep the
                    // stored answer" when one exists.
                    val hasExistingAnswer = settings.value?.hasFriendAnswer == true
                    AppTextField(
                        value = answerText.value,
                        onValueChange = { answerText.value = it.take(100); questionError.value = null },
                        placeholder = if (hasExistingAnswer) "验证答案已设置，留空表示不修改" else "设置验证答案",
                        isPassword = true,
                    )
                    if (questionError.value != null) {
                        Spacer(Modifier.height(6.dp))
                        Text(questionError.value ?: "", color = danger, fontSize = 11.5.sp)
                    }
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = cardWhite,
        )
    }
}

/** 乐观更新：先改本地秒回，失败吐司 + 回滚 */
internal fun submitFriendAddSettings(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    settings: MutableState<PrivacySettings?>,
    container: AppContainer,
    snack: SnackbarHostState,
    req: PrivacyUpdateReq,
    newState: PrivacySettings,
) {
    // Ignored while a request is running or before settings have loaded. Either way nothing
    // changes and no request is made.
    if (saving.value) return
    // The state as it was when submitted, kept so a failed request can restore it.
    val old = settings.value ?: return
    // Applied before the network call so the UI responds at once. For example, switching online
    // status off shows false immediately and reverts to true if updatePrivacy throws.
    settings.value = newState
    saving.value = true
    scope.launch {
        try {
            // The server's reply replaces the optimistic state, so any values the server changes
            // win over the local copy.
            settings.value = container.social.updatePrivacy(req)
        } catch (e: Exception) {
            // showSnackbar suspends until the message is dismissed or times out. The finally block
            // runs after that, so the controls stay disabled while the error is showing.
            settings.value = old
            snack.showSnackbar(e.message ?: "保存失败，请稍后重试")
        } finally { saving.value = false }
    }
}

/**
 * Copies the three channel flags one-to-one into the request DTO.
 */
private fun FriendChannels.toDto() = FriendChannelsDto(group = group, qr = qr, card = card)

/**
 * Any key other than "group" and "qr" reads the card flag.
 */
private fun ChannelOption.checked(ch: FriendChannels): Boolean = when (key) {
    "group" -> ch.group
    "qr" -> ch.qr
    else -> ch.card
}

// ══════════════════════════════════════════════════════════════
// 共享卡片 building blocks
// ══════════════════════════════════════════════════════════════
@Composable
internal fun SettingsCard(title: String, subtitle: String? = null, content: @Composable () -> Unit) {
    // clip comes before background so the white fill takes the rounded 18dp shape. content is
    // placed in the same column, below the header.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(cardWhite),
    ) {
        Column(Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp)) {
            Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // A null or blank subtitle drops both the spacer and the text, leaving only the title.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = textSecondary, fontSize = 11.sp, lineHeight = 15.sp)
            }
        }
        content()
    }
}

@Composable
internal fun SettingSwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Tapping anywhere on the row calls onCheckedChange with the opposite of checked, and so does
    // the Switch itself. Both ignore input when enabled is false.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(30.dp).background(orangeSoft, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon tint and the title colour turn grey together when the row is disabled.
            Icon(icon, null, Modifier.size(16.dp), tint = if (enabled) orange else textSecondary)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) textMain else textSecondary, fontSize = 14.sp)
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(1.dp))
                // The subtitle is kept to one line and ends in an ellipsis when too long.
                Text(subtitle, fontSize = 10.5.sp, color = textSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = cardWhite,
                checkedTrackColor = orange,
                uncheckedThumbColor = cardWhite,
                uncheckedTrackColor = divider,
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

@Composable
internal fun ModeRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
) {
    // The row handles the click. The RadioButton below has onClick = null, so it draws state only
    // and does not take clicks of its own.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onSelect)
            .padding(start = 8.dp, end = 16.dp, top = 5.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected, onClick = null, enabled = enabled,
            colors = RadioButtonDefaults.colors(
                selectedColor = orange,
                unselectedColor = if (isDark) androidx.compose.ui.graphics.Color(0xFF6A6A74)
                else androidx.compose.ui.graphics.Color(0xFFC9C2B8),
            ),
        )
        Spacer(Modifier.width(2.dp))
        Column(Modifier.weight(1f)) {
            // The selected row's title is drawn in a heavier weight and the deep orange.
            Text(title, fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                color = if (selected) orangeDeep else textMain)
            Spacer(Modifier.height(1.dp))
            Text(subtitle, fontSize = 10.5.sp, color = textSecondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
internal fun SettingDivider() {
    // Inset 16dp on both sides to match the horizontal padding of the rows it separates.
    HorizontalDivider(
        Modifier.padding(start = 16.dp, end = 16.dp),
        color = divider, thickness = 0.5.dp,
    )
}

@Composable
private fun SectionLabel(text: String) {
    // Small grey heading placed above each card on the main page.
    Text(
        text,
        modifier = Modifier.padding(start = 5.dp, bottom = 8.dp),
        fontSize = 12.sp,
        color = textSecondary,
        fontWeight = FontWeight.Medium,
    )
}

// ══════════════════════════════════════════════════════════════
// 权限管理卡片
// ══════════════════════════════════════════════════════════════
@Composable
internal fun PermissionRow(entry: PermissionEntry, onClick: () -> Unit) {
    // Only the outlined pill button at the end is clickable; tapping the rest of the row does
    // nothing.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(30.dp).background(orangeSoft, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(entry.icon, null, Modifier.size(17.dp), tint = orange)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.title, fontSize = 14.5.sp, fontWeight = FontWeight.Medium, color = textMain)
            Spacer(Modifier.height(2.dp))
            Text(entry.description, fontSize = 11.5.sp, lineHeight = 16.sp, color = textSecondary)
        }
        Spacer(Modifier.width(8.dp))
        // clickable comes after border so the touch area is the bordered pill; the padding after
        // it adds to the tap target.
        Box(
            Modifier
                .background(cardWhite, CircleShape)
                .border(0.8.dp, orange.copy(alpha = 0.45f), CircleShape)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            Text("去系统设置", color = orangeDeep, fontSize = 10.5.sp, maxLines = 1)
        }
    }
}

// ══════════════════════════════════════════════════════════════
// 隐私说明条目
// ══════════════════════════════════════════════════════════════
@Composable
internal fun PrivacyBullet(text: String) {
    Row(verticalAlignment = Alignment.Top) {
        // The Row aligns to the top, so the 4dp dot sits 7dp below the top of the text rather than
        // centred on multi-line points.
        Box(
            Modifier
                .padding(top = 7.dp)
                .size(4.dp)
                .background(orange.copy(alpha = 0.7f), CircleShape),
        )
        Spacer(Modifier.width(9.dp))
        Text(text, fontSize = 12.5.sp, lineHeight = 19.sp,
            color = textMain.copy(alpha = 0.82f), modifier = Modifier)
    }
}
