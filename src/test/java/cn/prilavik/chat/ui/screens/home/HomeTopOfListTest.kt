/*
 * Checks what the home tab shows above its list, using Peers with no conversations so that the
 * empty state "暂无会话" marks the home screen. The top bar test opens each entry and comes back with
 * the system back press. The announcement test edits the test server's config and relaunches the
 * activity to see what is remembered between launches. The notification test turns notifications
 * off in Robolectric's NotificationManager shadow and checks where the banner's button leads,
 * first without and then with the POST_NOTIFICATIONS permission.
 */
package cn.prilavik.chat.ui.screens.home

import android.Manifest
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.App
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What stands above the conversations: the top bar's entries, the announcement card and the notifications-off banner. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class HomeTopOfListTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits up to 10 s until no node holds the text, and fails if it is still there.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun theTopBarOpensSearchCreateGroupAddFriendAndScan() {
        Peer("Tom").logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("暂无会话")
            // Goes back and waits for the home empty state, so each next step starts from home.
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForText("暂无会话") }
            compose.onNodeWithContentDescription("搜索").performClick()
            compose.waitForText("搜索好友、群聊或聊天记录")
            back()
            // Each pair is a "+" menu entry and a text that its screen shows.
            for ((item, screen) in listOf("发起群聊" to "创建群聊", "添加好友" to "输入橘子号或昵称", "扫一扫" to "二维码")) {
                compose.onNodeWithContentDescription("更多功能").performClick()
                // The entry is matched only inside the popup.
                compose.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
                compose.waitForText(screen)
                back()
            }
        }
    }

    @Test
    fun theAnnouncementOpensInFullAndStaysClosedUntilItChanges() {
        Peer("Ann").logInApp()
        val config = TestServer.server.store.config
        val announcement = config.announcement
        // Set before launch so the app's first fetch carries it, and undone in finally.
        config.announcement = "新版本已上线，欢迎体验群会议"
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText("新版本已上线")
                // Tapping the card opens the full text in a dialog titled "公告".
                compose.onNodeWithText("新版本已上线，欢迎体验群会议").performClick()
                compose.waitForText("公告")
                compose.onNodeWithText("知道了").performClick()
                // Dismissing the dialog leaves the card in place, and the card's close button
                // removes it.
                compose.onNodeWithContentDescription("关闭公告").performClick()
                gone("新版本已上线")
            }
            // A fresh launch with the same announcement keeps it closed.
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText("暂无会话")
                compose.onNodeWithText("新版本已上线", substring = true).assertDoesNotExist()
            }
            // A changed text shows again, so closing holds only for the text that was closed.
            config.announcement = "春节期间客服照常在线"
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForText("春节期间客服照常在线")
            }
        } finally {
            config.announcement = announcement
        }
    }

    @Test
    fun theNotificationsOffBannerAsksForThePermissionOrOpensTheSettings() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // Notifications are off from the start, so the banner shows on launch.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        Peer("Nia").logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("消息通知未开启")
            compose.onNodeWithText("去开启").performClick()
            // With the permission not yet granted, the button asks for it and the banner goes
            // away.
            gone("消息通知未开启")
            scenario.onActivity {
                val asked = shadowOf(it).lastRequestedPermission
                assertTrue(asked != null && Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
            }
        }
        // With the permission granted but notifications switched off, the banner leads to the system settings.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Notifications stay disabled in the shadow, so the banner shows again.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("消息通知未开启")
            compose.onNodeWithText("去开启").performClick()
            scenario.onActivity {
                assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(it).nextStartedActivity?.action)
            }
        }
    }
}
