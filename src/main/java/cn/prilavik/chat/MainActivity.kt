/*
 * Hosts the whole chat UI in one Compose activity and routes incoming Intents into the shared app
 * state. Notification taps and QR deep links become pending chats or routes, but only after the
 * session has loaded. The messaging service starts only for a logged-in account that is not
 * banned. The theme preference combines with the system dark mode to choose the palette and the
 * bar colors. Meeting picture-in-picture is entered by hand when the user leaves the app, and its
 * auto-enter flag follows the meeting PiP switch.
 */
package cn.prilavik.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import cn.prilavik.chat.data.state.PendingTarget
import cn.prilavik.chat.live.MeetingSession
import cn.prilavik.chat.notify.MessageService
import cn.prilavik.chat.notify.Notifier
import cn.prilavik.chat.util.QrUtil
import cn.prilavik.chat.ui.AppRoot
import cn.prilavik.chat.ui.theme.PrilavikTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as App).container
        // 会话加载完成后处理启动时携带的 Intent（通知点击 / 二维码 deep link）
        val initialIntent = if (savedInstanceState == null) intent else null
        // Waiting for the session first means the pending chat or route is set only once login
        // data exists; initialIntent is null after recreation, so a restored activity does not
        // replay the same link.
        lifecycleScope.launch {
            container.session.awaitLoaded()
            handleIntent(initialIntent)
        }
        // 已登录则启动消息服务（封禁账号不启动）
        if (container.session.tokenFlow.value.isNotBlank() && container.session.userFlow.value?.isBanned != true) {
            MessageService.start(this)
        }
        // PiP 开关变化时刷新画中画参数（是否自动进入画中画）
        lifecycleScope.launch {
            // The collection lasts for the activity's lifecycle scope, so every toggle of the
            // switch pushes fresh PiP params.
            MeetingSession.pipEnabled.collect { enabled -> updatePipParams(enabled) }
        }
        setContent {
            // 根据用户偏好 + 系统深色模式决定主题，并同步状态栏 / 导航栏颜色
            val themeMode by container.session.themeModeFlow.collectAsStateWithLifecycle()
            val vipLevelNames by container.appState.vipLevelNames.collectAsStateWithLifecycle()
            val systemDark = isSystemInDarkTheme()
            // For example, "light" gives a light theme even when the system is dark.
            val isDark = when (themeMode) {
                "dark" -> true
                "light" -> false
                else -> systemDark   // 其他：跟随系统
            }
            val view = androidx.compose.ui.platform.LocalView.current
            // This runs after every successful recomposition, so the bar colors follow each change
            // of isDark.
            androidx.compose.runtime.SideEffect {
                val window = (view.context as? android.app.Activity)?.window ?: return@SideEffect
                val barColor = if (isDark) cn.prilavik.chat.ui.theme.darkPalette.bg
                               else Color.White
                window.statusBarColor = barColor.toArgb()
                window.navigationBarColor = barColor.toArgb()
                val controller = WindowCompat.getInsetsController(window, view)
                // Light appearance means dark icons, which are needed on the white bars used in
                // light mode.
                controller.isAppearanceLightStatusBars = !isDark
                controller.isAppearanceLightNavigationBars = !isDark
            }
            PrilavikTheme(darkTheme = isDark) {
                // Every composable under AppRoot can read the VIP level names without passing them
                // down.
                CompositionLocalProvider(
                    cn.prilavik.chat.ui.components.LocalVipLevelNames provides vipLevelNames,
                ) {
                    AppRoot(container)
                }
            }
        }
    }

    /** 运行中收到新 Intent —— 如点另一个通知进入会话 */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this newest one.
        setIntent(intent)
        // 应用已运行时收到新 Intent，直接处理跳转
        handleIntent(intent)
    }

    private fun handleIntent(intent: android.content.Intent?) {
        if (intent == null) return
        val container = (application as App).container
        // 来电通知点击 → 取消来电通知
        if (intent.getLongExtra("call_id", 0L) > 0) {
            Notifier.cancelIncomingCall(this)
        }
        val openConversationId = intent.getLongExtra("conversation_id", 0L)
        // A conversation id takes precedence, and the early return means any data URI on the same
        // intent is ignored.
        if (openConversationId > 0) {
            // 来自通知点击 → 记下待打开的会话
            container.appState.setPendingChat(openConversationId)
            return
        }
        val data = intent.data ?: return
        // Only the three recognized QR targets set a route; a null parse result leaves the state
        // unchanged.
        when (val t = QrUtil.parse(data.toString())) {
            is QrUtil.Target.UserId -> container.appState.setPendingRoute(PendingTarget.User(t.id))
            is QrUtil.Target.GroupId -> container.appState.setPendingRoute(PendingTarget.Group(t.id))
            is QrUtil.Target.OrangeId -> container.appState.setPendingRoute(PendingTarget.OrangeId(t.value))
            null -> {}
        }
    }

    // 用户按 Home/手势离开应用前回调
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterMeetingPipIfNeeded()
    }

    /** 会议界面可见或会议已最小化，且房间已连接时，用户离开应用自动进画中画 */
    private fun enterMeetingPipIfNeeded() {
        // 画中画需要 Android 8+
        if (android.os.Build.VERSION.SDK_INT < 26) return
        val st = MeetingSession.state.value
        // A null meeting state counts as not minimized, so PiP then depends on the meeting screen
        // being visible.
        val hasSession = MeetingSession.isScreenVisible() || st?.minimized == true
        if (!hasSession) return
        if (isInPictureInPictureMode) return  // 已在 PiP
        // 仅房间已连接时进入画中画
        val container = (application as App).container
        if (container.meetingRoom.state.value != cn.prilavik.chat.live.MeetingState.CONNECTED) return
        if (!packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // Any exception thrown while entering PiP is swallowed, so leaving the app never crashes
        // here.
        runCatching { enterPictureInPictureMode(buildPipParams(autoEnter = false)) }
    }

    /** 同步 setPictureInPictureParams（开/关 autoEnter） */
    private fun updatePipParams(autoEnter: Boolean) {
        if (android.os.Build.VERSION.SDK_INT < 26) return
        if (!packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        runCatching { setPictureInPictureParams(buildPipParams(autoEnter)) }
    }

    private fun buildPipParams(autoEnter: Boolean): android.app.PictureInPictureParams {
        // A 9:16 ratio gives a portrait PiP window.
        val b = android.app.PictureInPictureParams.Builder().setAspectRatio(android.util.Rational(9, 16))
        // Below API 31 the autoEnter flag is dropped, so only the manual call from onUserLeaveHint
        // enters PiP there.
        if (android.os.Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(autoEnter)
        return b.build()
    }
}
