/*
 * Mutes one of two friends' chats from its long-press dialog, stops the activity, then has both
 * friends send a message and checks which notifications Robolectric's NotificationManager shadow
 * holds. The muted message is first waited for in the app's own conversation state, and the loud
 * one in the posted notifications. By the final check, both messages have therefore been handled.
 */
package cn.prilavik.chat.ui.screens.home

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.App
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** New messages while the app is in the background post system notifications, except for muted conversations (the activity is stopped, so [idleUntil] runs the looper). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class MessageNotificationTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aBackgroundMessagePostsANotificationButAMutedChatStaysQuiet() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // Granted up front so that posting a notification is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val me = Peer("Nora")
        val loud = Peer("Loud").also { it.befriend(me) }
        val quiet = Peer("Quiet").also { it.befriend(me) }
        // Nora's side of the Quiet chat, used to read its muted flag from the server.
        val quietChat = me.conversationWith(quiet)
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Quiet")
            compose.onNodeWithText("Quiet").performTouchInput { longClick() }
            compose.onNode(hasText("消息免打扰") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(10_000) { me.serverState(quietChat).muted }

            // CREATED stops the activity, which puts the app in the background.
            scenario.moveToState(Lifecycle.State.CREATED)
            quiet.say(me, "shh")
            // Waits until the muted message has reached the app, so a missing notification for it
            // means it was held back and not that it had not yet arrived.
            idleUntil { app.container.appState.conversations.value.any { it.lastMessage?.preview == "shh" } }
            loud.say(me, "wake up")
            idleUntil { manager.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "wake up" } }
            // Only notifications on this channel are counted.
            val posted = manager.allNotifications.filter { it.channelId == "prilavik_messages_v3" }
            // There must be exactly one, titled "Loud", so the muted chat posted none.
            assertEquals(listOf("Loud"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
        }
    }
}
