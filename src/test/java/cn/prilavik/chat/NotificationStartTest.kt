package cn.prilavik.chat

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import cn.prilavik.chat.data.api.DirectReq
import cn.prilavik.chat.data.api.SendMessageReq
import cn.prilavik.chat.notify.Notifier
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A message that arrives while the app is in the background posts a notification that opens its chat. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class NotificationStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aBackgroundMessageNotifiesAndItsNotificationOpensTheChat() {
        val nora = Peer("Nora")
        val me = Peer("Receiver")
        nora.befriend(me)
        val app = me.logInApp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val firstToken = app.container.session.token
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Launched by component only, as the notification's intent is, so the scenario still
        // follows the activity after onNewIntent has set that intent.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            compose.waitForText("通讯录")
            // Coming to the front renews the token and restarts the socket: wait for the new one.
            compose.waitUntil(10_000) {
                val state = app.container.appState
                state.activeToken == app.container.session.token && state.activeToken != firstToken && state.wsConnected.value
            }
            scenario.moveToState(Lifecycle.State.CREATED)
            val convId = runBlocking {
                val conv = nora.api.call { nora.api.service.directConversation(DirectReq(me.id)) }.conversation!!.id
                nora.api.call { nora.api.service.sendMessage(conv, SendMessageReq("text", "晚上一起吃饭吗", clientId = "n-${System.nanoTime()}")) }
                conv
            }
            // In the background nothing is composed, so the main looper is run here by hand.
            val id = Notifier.messageNotificationId(convId)
            for (i in 0 until 100) {
                if (nm.getNotification(id) != null) break
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            val notification = nm.getNotification(id)
            assertNotNull("no message notification", notification)
            assertEquals("Nora", notification.extras.getCharSequence("android.title").toString())
            assertEquals("晚上一起吃饭吗", notification.extras.getCharSequence("android.text").toString())

            val intent = shadowOf(notification.contentIntent).savedIntent
            scenario.moveToState(Lifecycle.State.RESUMED)
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("聊天信息")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForText("晚上一起吃饭吗")
        }
    }
}
