/*
 * Builds the home conversation list screen. HomeScreen owns every piece of screen state as
 * remembered holders and hands them to the top-bar and pull-to-refresh builders. It then layers
 * the announcement, action, delete and mark-all-read dialogs on top, depending on which holder is
 * set. On entry one effect fetches the public config and runs the first refresh in parallel, while
 * lifecycle and SharedPreferences observers keep the notification flag and drafts current as long
 * as the screen is shown. The helpers below sort conversations, run a refresh with error
 * reporting, remember which announcement was dismissed, and draw the list's cards, placeholders,
 * menu and dialog rows.
 */
package cn.prilavik.chat.ui.screens.home

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.AppException
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.notify.NotificationAccess
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.CountBadge
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.MessageDialog
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.screens.chat.draftPreferences
import cn.prilavik.chat.ui.screens.chat.loadDrafts
import cn.prilavik.chat.ui.theme.AppRadius
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.CreamBg
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.OrangeSoft
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.ui.theme.TextTertiary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Name of the private SharedPreferences file read by isAnnouncementDismissed and written by
 * dismissAnnouncement.
 */
private const val HOME_PREFS = "oc_home"
/**
 * Only one value is stored under this key, so dismissing a newer announcement overwrites the
 * record of the previous one, and an older text that comes back would show again.
 */
private const val KEY_DISMISSED_ANNOUNCEMENT = "dismissed_announcement"

/**
 * 首页：会话列表（下拉刷新、置顶在前、未读数、草稿、最后一条消息与时间）。
 * 顶栏有系统通知入口、搜索与"+"菜单；列表顶部是公告卡与通知未开启提示条。
 * 长按会话弹出操作（置顶 / 免打扰 / 删除），侧滑露出同样的操作。
 */
@Composable
fun HomeScreen(container: AppContainer, nav: Navigator) {
    val appState = container.appState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val snack = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // Kept as State objects rather than delegated values because refresh and the list builders
    // read .value at the moment they run, which can be after a suspension; collection pauses while
    // the screen is below STARTED and catches up on return.
    val conversationsState = appState.conversations.collectAsStateWithLifecycle()
    val meState = appState.user.collectAsStateWithLifecycle()
    val unreadSystemNotices by appState.unreadSystemNotices.collectAsStateWithLifecycle()

    // Not read or written in this function; it is only handed to HomeScreenPullRefreshContent.
    val refreshing = remember { mutableStateOf(false) }
    // True until the first refresh on entering the screen has finished.
    val initialLoading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val publicConfig = remember { mutableStateOf<PublicConfig?>(null) }
    // The trimmed announcement, or an empty string when the config has not arrived, failed to load
    // or has no announcement.
    val announcementText = publicConfig.value?.announcement?.trim().orEmpty()
    // 公告按正文区分：正文变了就是新公告，旧的"不再显示"不再作用于它。
    val announcementKey = announcementKeyOf(announcementText)
    // Keyed on announcementKey so the stored dismissal is read again when the key changes, for
    // example from the empty key before the config arrives to the real key afterwards.
    val announcementDismissed = remember(announcementKey) {
        mutableStateOf(isAnnouncementDismissed(context, announcementKey))
    }
    val showAnnouncementDetail = remember { mutableStateOf(false) }
    // Read once at first composition; the ON_RESUME observer below keeps it current afterwards.
    val notificationsEnabled = remember { mutableStateOf(NotificationAccess.enabled(context)) }
    // Saveable, so a closed banner stays closed after opening a chat and coming back.
    val notifyBannerDismissed = rememberSaveable { mutableStateOf(false) }
    // Read synchronously at first composition, then reloaded by the two effects below.
    val drafts = remember { mutableStateOf(loadDrafts(context)) }
    // A non-null value opens ConversationActionDialog for that conversation; deleteTarget works
    // the same way for the delete confirmation, and setting the holder back to null closes the
    // dialog.
    val actionConversation = remember { mutableStateOf<Conversation?>(null) }
    val deleteTarget = remember { mutableStateOf<Conversation?>(null) }
    val plusOpen = remember { mutableStateOf(false) }
    // Set to true before the mark-all-read coroutine is launched, and passed with plusOpen and
    // markAllReadDialog to the top-bar builder.
    val markingAllRead = remember { mutableStateOf(false) }
    val markAllReadDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time HomeScreen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        // 公共配置（公告）与会话列表同时拉取；配置拉不到时不显示公告。
        launch {
            // runCatching turns any failure into null, which leaves publicConfig null and hides
            // the announcement; this child runs alongside the refresh below, so either one can
            // finish first.
            runCatching { container.auth.publicConfig() }.getOrNull()?.let { publicConfig.value = it }
        }
        // Runs as soon as the first refresh returns, without waiting for the config request; the
        // loading state ends only when refreshCompleted returns true.
        initialLoading.value = !refreshCompleted(appState, snack, error, conversationsState)
    }

    // 回到前台时重新读取通知开关与草稿：可能刚在系统设置里开启了通知，或在聊天页留了草稿。
    DisposableEffect(lifecycleOwner, context) {
        // A new observer also receives ON_RESUME straight away when the lifecycle is already
        // resumed, so registering re-reads both values once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                notificationsEnabled.value = NotificationAccess.enabled(context)
                drafts.value = loadDrafts(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // 聊天页在离开（首页已重新显示）时才写入草稿，故同时跟随草稿存储的变化。
    DisposableEffect(context) {
        val draftPrefs = draftPreferences(context)
        // Any key change in the draft store reloads all drafts, not just the changed entry.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> drafts.value = loadDrafts(context) }
        // The onDispose lambda references the listener, which keeps it reachable;
        // SharedPreferences holds change listeners only weakly.
        draftPrefs.registerOnSharedPreferenceChangeListener(listener)
        // 离开的聊天页在本页组合之后、登记监听之前写入草稿，登记后再读一次。
        drafts.value = loadDrafts(context)
        onDispose { draftPrefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    PageScaffold(
        title = "橘子聊",
        actions = {
            IconButton(onClick = { nav.push(Route.Notifications) }) {
                Box {
                    Icon(Icons.Outlined.Notifications, contentDescription = "系统通知")
                    // The badge is drawn only for a positive count.
                    if (unreadSystemNotices > 0) {
                        CountBadge(unreadSystemNotices, Modifier.align(Alignment.TopEnd), dot = true)
                    }
                }
            }
            HomeScreenTopBarActions(nav, plusOpen, markingAllRead, markAllReadDialog)(this)
        },
        snackbarHostState = snack,
    ) { innerPadding ->
        HomeScreenPullRefreshContent(
            scope = scope,
            appState = appState,
            conversationsState = conversationsState,
            container = container,
            refreshing = refreshing,
            snack = snack,
            error = error,
            publicConfig = publicConfig,
            listState = listState,
            announcementText = announcementText,
            context = context,
            announcementKey = announcementKey,
            notifyBannerDismissed = notifyBannerDismissed,
            navigator = nav,
            meState = meState,
            haptic = haptic,
            announcementDismissed = announcementDismissed,
            showAnnouncementDetail = showAnnouncementDetail,
            notificationsEnabled = notificationsEnabled,
            initialLoading = initialLoading,
            drafts = drafts,
            actionConversation = actionConversation,
            deleteTarget = deleteTarget,
        )(innerPadding)
    }

    // Also requiring non-blank text stops an empty dialog from opening even if the flag is set.
    if (showAnnouncementDetail.value && announcementText.isNotBlank()) {
        MessageDialog(
            title = "公告",
            message = announcementText,
            onDismiss = { showAnnouncementDetail.value = false },
        )
    }

    // Each action clears actionConversation before doing anything else, so the dialog is gone on
    // the next frame. The work gets c, the conversation as it was when the dialog opened. Delete
    // does not act directly: it moves c into deleteTarget so that the confirmation below appears.
    actionConversation.value?.let { c ->
        ConversationActionDialog(
            conversation = c,
            onDismiss = { actionConversation.value = null },
            onTogglePin = {
                actionConversation.value = null
                scope.launch { togglePinned(container, c, snack) }
            },
            onToggleMute = {
                actionConversation.value = null
                scope.launch { toggleMuted(container, c, snack) }
            },
            onDelete = {
                actionConversation.value = null
                deleteTarget.value = c
            },
        )
    }

    // The message falls back to "聊天" for a blank title, matching the action dialog's title.
    // deleteTarget is cleared before the deletion is launched, so the dialog leaves while the
    // deletion runs.
    deleteTarget.value?.let { c ->
        ConfirmDialog(
            title = "删除会话",
            message = "删除「${c.title.ifBlank { "聊天" }}」后，本机的聊天记录也会一并清除。",
            confirmText = "删除",
            danger = true,
            onConfirm = {
                deleteTarget.value = null
                scope.launch { deleteConversationAndReport(container, c, snack) }
            },
            onDismiss = { deleteTarget.value = null },
        )
    }

    // markingAllRead is raised synchronously, before the coroutine is scheduled, so anything
    // reading it sees the busy state at once; the holder itself is passed to markAllReadAndReport.
    if (markAllReadDialog.value) {
        ConfirmDialog(
            title = "全部已读",
            message = "将所有会话的未读消息标记为已读？",
            onConfirm = {
                markAllReadDialog.value = false
                markingAllRead.value = true
                scope.launch { markAllReadAndReport(appState, snack, markingAllRead) }
            },
            onDismiss = { markAllReadDialog.value = false },
        )
    }
}

/** 首页排序：置顶在前；同组内按最近活动时间倒序（最后一条消息时间与会话更新时间取较晚者）。 */
internal fun sortHomeConversations(list: List<Conversation>): List<Conversation> =
    list.sortedWith(
        compareByDescending<Conversation> { it.pinned }
            .thenByDescending { maxOf(it.lastMessage?.createdAt ?: 0L, it.updatedAt) },
    )

/**
 * 刷新一次会话列表。成功时清除 error；失败时写入 error（列表为空时由错误占位显示），
 * 手动刷新且列表已有内容时另用 Snackbar 提示。
 */
internal suspend fun refresh(
    appState: AppState,
    snack: SnackbarHostState,
    error: MutableState<String?>,
    conversations: State<List<Conversation>>,
    manual: Boolean,
) {
    // A success also clears an error left by an earlier failure, which removes the error
    // placeholder.
    try {
        appState.refreshConversations()
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val message = AppException.messageOf(e)
        error.value = message
        // showSnackbar suspends until the snackbar is dismissed, so a manual refresh with a
        // non-empty list returns only after the message goes away; with an empty list only error
        // is set.
        if (manual && conversations.value.isNotEmpty()) snack.showSnackbar(message)
    }
}

/** The announcement's identity for "不再显示": its text, so an edited announcement shows again. */
internal fun announcementKeyOf(text: String): String =
    if (text.isBlank()) "" else "ann_" + text.hashCode().toUInt().toString(16)

/**
 * Keys come from announcementKeyOf: the text "a" hashes to 97 and becomes "ann_61". Blank text
 * gives the empty key, which this check reports as not dismissed without opening the preferences.
 */
internal fun isAnnouncementDismissed(context: Context, key: String): Boolean =
    key.isNotEmpty() &&
        context.getSharedPreferences(HOME_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_DISMISSED_ANNOUNCEMENT, null) == key

/** 记住被关闭的公告；之后同一条公告不再显示。 */
internal fun dismissAnnouncement(context: Context, key: String) {
    // Blank announcement text produces the empty key, so nothing is written for it.
    if (key.isEmpty()) return
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // following isAnnouncementDismissed call already sees the new key.
    context.getSharedPreferences(HOME_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_DISMISSED_ANNOUNCEMENT, key)
        .apply()
}

/** 列表顶部的公告卡：点正文看全文，点叉关闭。 */
@Composable
internal fun AnnouncementCard(text: String, onClick: () -> Unit, onDismiss: () -> Unit) {
    // Modifier order matters here. The first padding is the outer margin, clip and background
    // shape the card, and clickable covers the whole card, including the inner padding that
    // follows it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(AppRadius.card))
            .background(OrangeSoft)
            .clickable(onClick = onClick)
            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Campaign, contentDescription = null, tint = Orange, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text the remaining width so the close button stays at the end;
        // longer text is cut to two lines.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = TextMain,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The close button has its own clickable nested inside the card's clickable, so a tap on
        // it calls onDismiss and does not also open the detail.
        Box(
            Modifier.size(32.dp).clip(CircleShape).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, contentDescription = "关闭公告", tint = TextTertiary, modifier = Modifier.size(16.dp))
        }
    }
}

@Composable
internal fun HomeLoadingItem() {
    // A fixed 120dp list row, unlike HomeLoadingOverlay, which fills the whole area.
    Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Orange, strokeWidth = 2.dp)
    }
}

/** 首次加载失败且没有会话时的错误占位；重试走与下拉刷新相同的刷新。 */
@Composable
internal fun LazyItemScope.HomeErrorItem(
    scope: CoroutineScope,
    appState: AppState,
    conversationsState: State<List<Conversation>>,
    error: MutableState<String?>,
    initialLoading: MutableState<Boolean>,
    snack: SnackbarHostState,
) {
    // fillParentMaxHeight exists only in LazyItemScope, which is why this and HomeEmptyItem are
    // LazyItemScope extensions.
    ErrorState(
        message = error.value ?: "加载失败",
        onRetry = {
            scope.launch {
                // initialLoading is raised for the duration of the retry; manual is true, but with
                // an empty list refresh puts a failure into error rather than a snackbar.
                initialLoading.value = true
                refresh(appState, snack, error, conversationsState, manual = true)
                initialLoading.value = false
            }
        },
        modifier = Modifier.fillParentMaxHeight(0.7f),
    )
}

@Composable
internal fun LazyItemScope.HomeEmptyItem(navigator: Navigator) {
    // Its only action pushes the add-friend route; like the error item, it takes 70% of the list's
    // height.
    EmptyState(
        icon = Icons.Outlined.ChatBubbleOutline,
        title = "暂无会话",
        subtitle = "添加好友或加入群聊，开始聊天吧",
        modifier = Modifier.fillParentMaxHeight(0.7f),
        actionText = "添加好友",
        onAction = { navigator.push(Route.AddFriend) },
    )
}

@Composable
internal fun HomeBottomSpacer() {
    Spacer(Modifier.height(12.dp))
}

@Composable
internal fun HomeLoadingOverlay() {
    // Fills the whole available area, unlike HomeLoadingItem's fixed 120dp row.
    Box(Modifier.fillMaxSize().background(CreamBg)) {
        LoadingState(text = "加载中…")
    }
}

/** 顶栏"+"菜单：发起群聊、添加好友、扫一扫、全部已读（标记中显示小圈且不可点）。 */
@Composable
internal fun HomePlusMenu(
    expanded: Boolean,
    menuLoading: Boolean,
    onDismiss: () -> Unit,
    onCreateGroup: () -> Unit,
    onCreateFriend: () -> Unit,
    onScan: () -> Unit,
    onMarkAllRead: () -> Unit,
) {
    // Only the mark-all-read item depends on menuLoading; the other three items stay enabled while
    // it runs.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        containerColor = CardWhite,
    ) {
        PlusMenuItem("发起群聊", Icons.Outlined.GroupAdd, onCreateGroup)
        PlusMenuItem("添加好友", Icons.Outlined.PersonAdd, onCreateFriend)
        PlusMenuItem("扫一扫", Icons.Outlined.QrCodeScanner, onScan)
        DropdownMenuItem(
            text = { Text("全部已读", color = TextMain, fontSize = 14.sp) },
            onClick = onMarkAllRead,
            enabled = !menuLoading,
            leadingIcon = {
                if (menuLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Orange, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Outlined.DoneAll, contentDescription = null, tint = TextMain)
                }
            },
        )
    }
}

@Composable
private fun PlusMenuItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label, color = TextMain, fontSize = 14.sp) },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null, tint = TextMain) },
    )
}

/** 长按会话弹出的操作：置顶 / 免打扰（按当前状态显示开或关）与删除。 */
@Composable
private fun ConversationActionDialog(
    conversation: Conversation,
    onDismiss: () -> Unit,
    onTogglePin: () -> Unit,
    onToggleMute: () -> Unit,
    onDelete: () -> Unit,
) {
    // The dialog has no separate dismiss button: its confirm slot holds cancel, and the three rows
    // are the real choices. Row taps do not close the dialog themselves; HomeScreen's callbacks do
    // that by clearing actionConversation.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = CardWhite,
        shape = RoundedCornerShape(AppRadius.dialog),
        title = {
            Text(
                conversation.title.ifBlank { "聊天" },
                color = TextMain,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column {
                ActionRow(
                    if (conversation.pinned) "取消置顶" else "置顶会话",
                    Icons.Outlined.PushPin,
                    TextMain,
                    onTogglePin,
                )
                ActionRow(
                    if (conversation.muted) "取消免打扰" else "消息免打扰",
                    Icons.Outlined.NotificationsOff,
                    TextMain,
                    onToggleMute,
                )
                // Delete uses Danger for both its icon and its label.
                ActionRow("删除会话", Icons.Outlined.Delete, Danger, onDelete)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = TextSecondary) }
        },
    )
}

@Composable
private fun ActionRow(label: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple follows the 10dp rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, color = color, fontSize = 15.sp)
    }
}
