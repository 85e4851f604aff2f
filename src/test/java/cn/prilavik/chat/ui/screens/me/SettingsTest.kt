/*
 * Exercises the Me tab's theme switch and the settings page end to end, as a logged-in Peer. Where
 * the app hands off to Android, the test checks the recorded intents and shadowed services. Where
 * the app reacts to state, the test changes that state and drives the activity lifecycle. The
 * test's last step logs out, or deletes the account, and the login screen must appear.
 */
package cn.prilavik.chat.ui.screens.me

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.App
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Me tab's theme switch and the settings page: notifications, cache, about, legal pages, logout, deletion. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = PHONE)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each access returns the application of the test now running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun themeNotificationsCacheAboutAndLegalPagesThenLogOut() = compose.onMeTab(Peer("Set")) { scenario ->
        compose.tap("深色")
        // The theme choice is checked where it is persisted, in the session's themeModeFlow, and
        // the test polls until the write lands.
        compose.until { app.container.session.themeModeFlow.value == "dark" }
        compose.tap("设置")
        compose.waitForText("已开启消息通知")
        compose.tap("系统通知权限")
        // Robolectric records the started intent instead of opening system settings, so the test
        // asserts on its action.
        scenario.onActivity { assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        // Turned off in the system settings: coming back shows it.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        // Going back to STARTED and then RESUMED mimics a return from system settings, which is
        // when the page is expected to read the disabled notification state.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("未开启，开启后可及时收到消息")
        compose.tap("清除缓存")
        // Confirms the clear-cache dialog.
        compose.tap("清除")
        compose.waitForText("缓存已清除")
        compose.tap("关于橘子聊")
        compose.waitForText("服务器版本 1.0.0")
        compose.tapDesc("返回")
        compose.tap("隐私政策与协议")
        compose.waitForText("橘子聊隐私政策")
        compose.tapDesc("返回")
        compose.tap("退出登录")
        compose.tap("退出")
        compose.waitForText("欢迎回来")
    }

    @Test
    fun deleteTheAccountAWrongPasswordKeepsIt() {
        val me = Peer("Del")
        compose.onMeTab(me) {
            compose.tap("设置")
            compose.tap("注销账号")
            compose.type("not-my-password")
            compose.tap("确认注销")
            compose.waitForText("密码错误")
            // The wrong password leaves the account undeleted.
            assertTrue(!store.users[me.id]!!.deleted)
            // Without a label this types into the dialog's only field, replacing the wrong
            // password.
            compose.type(me.password)
            compose.tap("确认注销")
            compose.waitForText("欢迎回来")
            assertTrue(store.users[me.id]!!.deleted)
        }
    }
}
