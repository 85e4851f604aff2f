/*
 * Builds the app's top-level Compose tree. It shows one of four screens from session state: splash
 * until the session has loaded, the auth flow when the token is blank, the ban screen for a banned
 * user, and the main flow otherwise, with the update prompt drawn above once loaded. It also turns
 * NotificationAccess requests into a permission prompt and refreshes auth on each resume. The main
 * flow owns a Navigator whose current route drives an animated content host, a bottom bar shown
 * only on tab routes, and the call and meeting overlays. Pending chat and deep-link targets from
 * AppState are consumed and pushed onto that navigator.
 */
package cn.prilavik.chat.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.state.AppUpdateDownloader
import cn.prilavik.chat.data.state.AppUpdateState
import cn.prilavik.chat.data.state.PendingTarget
import cn.prilavik.chat.notify.NotificationAccess
import cn.prilavik.chat.ui.call.CallOverlay
import cn.prilavik.chat.ui.components.CallFloatingWindow
import cn.prilavik.chat.ui.components.ForcedUpdateOverlay
import cn.prilavik.chat.ui.components.MeetingFloatingWindow
import cn.prilavik.chat.ui.components.UpdateDialog
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.nav.MainTab
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.screens.auth.ForgotPasswordScreen
import cn.prilavik.chat.ui.screens.auth.LoginScreen
import cn.prilavik.chat.ui.screens.auth.RegisterScreen
import cn.prilavik.chat.ui.screens.auth.SplashScreen
import cn.prilavik.chat.ui.screens.ban.BanScreen
import cn.prilavik.chat.ui.screens.me.PrivacyPolicyScreen
import cn.prilavik.chat.ui.screens.me.UserAgreementScreen
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.OrangeSoft
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.util.AppUpdater
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** 未登录时的本地页面（登录 / 注册 / 找回密码 / 协议），不进 Navigator。 */
private enum class AuthPage { LOGIN, REGISTER, FORGOT, AGREEMENT, PRIVACY }

/**
 * 应用根：会话加载完前显示启动页；未登录走登录子流程；账号封禁显示封禁页；
 * 已登录显示主流程（Navigator + 底部导航 + 通话 / 会议悬浮层）。更新提示覆盖在最上层。
 */
@Composable
fun AppRoot(container: AppContainer) {
    val session = container.session
    val context = LocalContext.current
    val token by session.tokenFlow.collectAsStateWithLifecycle()
    val user by session.userFlow.collectAsStateWithLifecycle()

    // SessionManager 只提供挂起的 awaitLoaded，这里转成一个一次性的标记。
    var loaded by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once while AppRoot stays composed; loaded only ever goes from
    // false to true.
    LaunchedEffect(Unit) {
        session.awaitLoaded()
        loaded = true
    }

    // NotificationAccess.requestGuide 发出的授权请求：Android 13+ 弹出系统通知授权框。
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Collects for as long as AppRoot stays composed. Below Android 13 there is no runtime
    // notification permission, so a request becomes a jump to the app's notification settings.
    LaunchedEffect(Unit) {
        NotificationAccess.requests.collect {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                NotificationAccess.openSettings(context)
            }
        }
    }

    // 回到前台时换新令牌（已登录且未封禁）。
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Keyed on lifecycleOwner, so the observer is re-registered if the owner changes. The
    // condition reads the flows' current values instead of the collected state, so it sees the
    // session as it is when the event fires.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                session.tokenFlow.value.isNotBlank() &&
                session.userFlow.value?.isBanned != true
            ) {
                // Launched in the composition's coroutine scope, so a refresh still running is
                // cancelled when AppRoot leaves composition.
                scope.launch { refreshAuth(container) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The last expression must be the DisposableEffectResult, which runs when the key changes
        // or the effect leaves composition.
        OnDisposeObserver(lifecycleOwner, observer)
    }

    Box(Modifier.fillMaxSize()) {
        // Order matters: loaded is checked first so a stored session does not flash the login
        // page, and a non-blank token with user.isBanned true goes to BanScreen instead of the
        // main flow. A null user with a token falls through to MainFlow.
        when {
            !loaded -> SplashScreen()
            token.isBlank() -> AuthFlow(container)
            user?.isBanned == true -> BanScreen(container)
            else -> MainFlow(container)
        }
        // Composed after the when inside the same Box, so it sits above whichever screen is
        // showing, including the auth and ban screens.
        if (loaded) UpdatePrompt(container)
    }
}

/** 登录子流程：登录 ↔ 注册 ↔ 找回密码，及两份协议页。登录成功后 token 变化，AppRoot 自动切到主流程。 */
@Composable
private fun AuthFlow(container: AppContainer) {
    // rememberSaveable keeps the current page across configuration changes and process recreation;
    // enum values can be saved without a custom saver.
    var page by rememberSaveable { mutableStateOf(AuthPage.LOGIN) }
    // 协议页返回到打开它的页面（登录或注册）。
    var legalReturn by rememberSaveable { mutableStateOf(AuthPage.LOGIN) }
    // Both helpers record the origin before switching pages; the back handler and the legal pages'
    // onBack read that value to return.
    val openAgreement = { from: AuthPage -> legalReturn = from; page = AuthPage.AGREEMENT }
    val openPrivacy = { from: AuthPage -> legalReturn = from; page = AuthPage.PRIVACY }

    // Disabled on the login page, so system back there falls through to the activity's default
    // handling. From a legal page back returns to legalReturn; from register or forgot it returns
    // to login.
    BackHandler(enabled = page != AuthPage.LOGIN) {
        page = if (page == AuthPage.AGREEMENT || page == AuthPage.PRIVACY) legalReturn else AuthPage.LOGIN
    }

    when (page) {
        AuthPage.LOGIN -> LoginScreen(
            container = container,
            onRegister = { page = AuthPage.REGISTER },
            onOpenAgreement = { openAgreement(AuthPage.LOGIN) },
            onOpenPrivacy = { openPrivacy(AuthPage.LOGIN) },
            onForgotPassword = { page = AuthPage.FORGOT },
        )
        AuthPage.REGISTER -> RegisterScreen(
            container = container,
            onLogin = { page = AuthPage.LOGIN },
            onOpenAgreement = { openAgreement(AuthPage.REGISTER) },
            onOpenPrivacy = { openPrivacy(AuthPage.REGISTER) },
        )
        AuthPage.FORGOT -> ForgotPasswordScreen(container = container, onBack = { page = AuthPage.LOGIN })
        AuthPage.AGREEMENT -> UserAgreementScreen(onBack = { page = legalReturn })
        AuthPage.PRIVACY -> PrivacyPolicyScreen(onBack = { page = legalReturn })
    }
}

/** 已登录主流程：路由栈 + 底部导航 + 待打开目标 + 通话 / 会议悬浮层。 */
@Composable
private fun MainFlow(container: AppContainer) {
    val appState = container.appState
    val calls = container.calls
    val context = LocalContext.current
    // The Navigator is remembered, not saved, so the route stack lives only while MainFlow stays
    // composed and is dropped when the session ends.
    val navigator = remember { Navigator() }
    val holder = rememberSaveableStateHolder()
    // The content factory is created once per holder, container and navigator and is invoked below
    // with the AnimatedContent scope and each route; the saveable state holder lets screens keep
    // their saved state between routes.
    val content = remember(holder, container, navigator) { AppRootMainFlowContent(holder, container, navigator) }

    // Pops only when more than one route is on the stack; at the root, back goes to the activity.
    BackHandler(enabled = navigator.size > 1) { navigator.pop() }

    // 通知点击 → 打开会话。
    LaunchedEffect(navigator) {
        // filterNotNull skips the cleared state, and consuming right away clears the pending value
        // so the same id is not handled again after the effect restarts. The push is skipped when
        // that chat is already on top, which depends on how Route values compare with !=.
        appState.pendingChatId.filterNotNull().collect { id ->
            appState.consumePendingChat()
            if (navigator.current != Route.Chat(id)) navigator.push(Route.Chat(id))
        }
    }
    // 二维码 / deep link → 用户主页、群资料或入群申请。
    LaunchedEffect(navigator) {
        // Same consume-then-handle pattern as pending chats; openPendingTarget may suspend on a
        // network lookup, and later targets wait for it.
        appState.pendingRoute.filterNotNull().collect { target ->
            appState.consumePendingRoute()
            openPendingTarget(container, navigator, target)
        }
    }
    // 通话提示（如缺少权限、对方忙）。
    LaunchedEffect(calls) {
        // Each call message becomes one toast, in the order they are emitted.
        calls.messages.collect { showCreamToast(context, it) }
    }

    val conversations by appState.conversations.collectAsStateWithLifecycle()
    val friendRequests by appState.pendingFriendRequests.collectAsStateWithLifecycle()
    val groupNotices by appState.unreadGroupNotices.collectAsStateWithLifecycle()
    val systemNotices by appState.unreadSystemNotices.collectAsStateWithLifecycle()
    val momentUnread by appState.momentNotificationUnread.collectAsStateWithLifecycle()
    // Muted conversations are left out and negative counts are clamped. Example: unread 3 (muted),
    // 2 and -1 gives 0 + 2 + 0 = 2 on the home badge.
    val chatUnread = conversations.filter { !it.muted }.sumOf { it.unreadCount.coerceAtLeast(0) }
    // The contacts badge adds two sources, e.g. 2 friend requests and 1 group notice show 3.
    val badges = mapOf(
        MainTab.HOME to chatUnread,
        MainTab.CONTACTS to friendRequests + groupNotices,
        MainTab.DISCOVER to momentUnread,
        MainTab.ME to systemNotices,
    )

    val callState by calls.callState.collectAsStateWithLifecycle()
    val duration by calls.elapsedSeconds.collectAsStateWithLifecycle()

    Box(Modifier.fillMaxSize().background(Bg)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Keyed on navigator.current. lastDirection picks the transition: 1 slides the new
                // page in from the right while the old one drifts a third of its width to the left
                // and fades; -1 mirrors that; any other value cross-fades.
                AnimatedContent(
                    targetState = navigator.current,
                    transitionSpec = {
                        when (navigator.lastDirection) {
                            1 -> slideInHorizontally { it } togetherWith slideOutHorizontally { -it / 3 } + fadeOut()
                            -1 -> slideInHorizontally { -it / 3 } + fadeIn() togetherWith slideOutHorizontally { it }
                            else -> fadeIn() togetherWith fadeOut()
                        }
                    },
                    label = "route",
                ) { route ->
                    content(this, route)
                }
            }
            // The bottom bar exists only on tab routes. Tapping the selected tab does nothing, and
            // any other tab resets the stack to that tab.
            val current = navigator.current
            if (current is Route.Tab) {
                MainBottomBar(current.tab, badges) { tab -> if (tab != current.tab) navigator.resetTo(tab) }
            }
        }

        // Composed after the column so the meeting window floats above the pages and the bottom
        // bar.
        MeetingFloatingWindow(container, navigator)

        // Copied to a local so the null check smart-casts; the delegated state property cannot be
        // smart-cast.
        val state = callState
        if (state != null) {
            // minimized is read on each recomposition and picks between the small floating window
            // and the full-screen overlay.
            if (calls.minimized) {
                CallFloatingWindow(
                    state = state,
                    duration = duration,
                    onRestore = calls::restore,
                    onHangUp = calls::hangUp,
                )
            } else {
                // CallOverlay 自带返回键挂断，只在未最小化时组合，否则任意页面按返回都会挂断通话。
                CallOverlay(state = state, duration = duration, calls = calls, onMinimize = calls::minimize)
            }
        }
    }
}

@Composable
private fun MainBottomBar(selected: MainTab, badges: Map<MainTab, Int>, onSelect: (MainTab) -> Unit) {
    // One item per MainTab entry in declaration order; a tab missing from badges gets 0, which
    // shows no badge.
    NavigationBar(containerColor = CardWhite) {
        MainTab.entries.forEach { tab ->
            val isSelected = tab == selected
            val badge = badges[tab] ?: 0
            NavigationBarItem(
                selected = isSelected,
                onClick = { onSelect(tab) },
                icon = { TabIcon(tab, isSelected, badge) },
                label = { Text(tab.label, fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Orange,
                    selectedTextColor = Orange,
                    indicatorColor = OrangeSoft,
                    unselectedIconColor = TextSecondary,
                    unselectedTextColor = TextSecondary,
                ),
            )
        }
    }
}

/** 底部导航图标 + 未读角标（角标出现 / 消失带缩放动画）。 */
@Composable
private fun TabIcon(tab: MainTab, selected: Boolean, badge: Int) {
    // 隐藏动画期间仍显示最后一个非零数字。
    val lastBadge = remember { mutableIntStateOf(0) }
    // Written during composition whenever the count is positive, so it always holds the newest
    // non-zero value.
    if (badge > 0) lastBadge.intValue = badge
    Box {
        Icon(
            imageVector = if (selected) tab.filledIcon else tab.outlinedIcon,
            contentDescription = tab.label,
        )
        // visible drives the scale-and-fade enter and exit; the badge is pinned to the icon's
        // top-end corner and offset outward.
        AnimatedVisibility(
            visible = badge > 0,
            modifier = Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-6).dp),
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut(),
        ) {
            BottomBarBadge(lastBadge.intValue)
        }
    }
}

/** 打开二维码 / deep link 目标；橘子号先查找对应的用户或群。 */
private suspend fun openPendingTarget(container: AppContainer, navigator: Navigator, target: PendingTarget) {
    // User targets open the profile directly, group ids go through openGroup, and OrangeId values
    // need a server lookup first.
    when (target) {
        is PendingTarget.User -> navigator.push(Route.UserProfile(target.id))
        is PendingTarget.Group -> openGroup(container, navigator, target.id)
        is PendingTarget.OrangeId -> {
            // Any failure in lookup becomes null and ends in the not-found toast, the same as a
            // lookup that finds neither a user nor a group.
            val result = runCatching { container.social.lookup(target.value) }.getOrNull()
            val foundUser = result?.user
            val foundGroup = result?.group
            when {
                foundUser != null -> navigator.push(Route.UserProfile(foundUser.id))
                foundGroup != null -> {
                    // A local group conversation with the same groupId is also taken as
                    // membership, even when the lookup reports otherwise.
                    val conv = container.appState.conversations.value
                        .firstOrNull { it.isGroup() && it.groupId == foundGroup.id }
                    // Example: isMember false but a matching conversation exists opens GroupInfo
                    // with that conversation id; neither opens GroupApply with the looked-up name,
                    // pretty id, member count and pending flag.
                    if (foundGroup.isMember || conv != null) {
                        navigator.push(Route.GroupInfo(foundGroup.id, conv?.id))
                    } else {
                        navigator.push(
                            Route.GroupApply(
                                foundGroup.id,
                                foundGroup.name,
                                foundGroup.prettyId,
                                foundGroup.memberCount,
                                foundGroup.requestPending,
                            )
                        )
                    }
                }
                else -> showCreamToast(container.appContext, "未找到该橘子号")
            }
        }
    }
}

/** 已在群里（有群会话或服务端返回了身份）打开群资料，否则进入群申请页。 */
private suspend fun openGroup(container: AppContainer, navigator: Navigator, groupId: Long) {
    // Local conversations are checked first, so a known group opens without any network call.
    val conv = container.appState.conversations.value.firstOrNull { it.isGroup() && it.groupId == groupId }
    if (conv != null) {
        navigator.push(Route.GroupInfo(groupId, conv.id))
        return
    }
    // A failed preview counts as non-membership; a non-blank myRole counts as being in the group.
    val detail = runCatching { container.social.groupPreview(groupId) }.getOrNull()
    if (detail != null && detail.myRole.isNotBlank()) {
        navigator.push(Route.GroupInfo(groupId))
    } else {
        // When the preview failed, the apply page gets empty strings for name and pretty id and a
        // member count of 0.
        navigator.push(
            Route.GroupApply(
                groupId,
                detail?.group?.name.orEmpty(),
                detail?.group?.prettyId.orEmpty(),
                detail?.group?.memberCount ?: 0,
            )
        )
    }
}

/** 新版本提示：强制更新为全屏遮罩，否则为可关闭的对话框。 */
@Composable
private fun UpdatePrompt(container: AppContainer) {
    val context = LocalContext.current
    val candidate by AppUpdateState.candidate.collectAsStateWithLifecycle()
    val dismissed by AppUpdateState.dismissed.collectAsStateWithLifecycle()
    val updateState by AppUpdateDownloader.state.collectAsStateWithLifecycle()

    // Runs once while UpdatePrompt stays composed, and AppRoot composes it only after the session
    // has loaded.
    LaunchedEffect(Unit) { AppUpdateState.check(container) }
    // 接管上次未完成的下载（同一版本）。
    LaunchedEffect(candidate?.versionName) {
        // Keyed on versionName, so a resume is attempted once per candidate version and again
        // whenever the candidate changes.
        candidate?.let { AppUpdateDownloader.resume(context, it.versionName) }
    }

    // Without a candidate nothing is drawn; the return comes after the effects, so they are still
    // registered.
    val version = candidate ?: return
    // Forced updates ignore the dismissed flag and offer no dismiss action; optional updates show
    // until AppUpdateState.dismiss sets dismissed.
    if (version.force) {
        ForcedUpdateOverlay(
            versionName = version.versionName,
            notes = version.notes,
            state = updateState,
            onUpdate = { AppUpdateDownloader.start(context, version) },
            onBrowse = { AppUpdater.openInBrowser(context, version.downloadUrl) },
        )
    } else if (!dismissed) {
        UpdateDialog(
            versionName = version.versionName,
            notes = version.notes,
            state = updateState,
            onUpdate = { AppUpdateDownloader.start(context, version) },
            onBrowse = { AppUpdater.openInBrowser(context, version.downloadUrl) },
            onDismiss = AppUpdateState::dismiss,
        )
    }
}
