/*
 * Runs one-to-one calls end to end: Alice is the logged-in account driven through the UI, while
 * Bob and Carol act through their own ApiClients. Each test checks both the screen and the call
 * records in the server's store. The main looper is paused, so the helpers move it on by hand.
 * later advances its clock for delayed effects such as toasts and the ended screen.
 * waitInBackground idles it while the activity is stopped and there is no Compose root to wait on.
 */
package cn.prilavik.chat.ui.call

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.StartCallReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** One-to-one calls between the app's account and a Peer acting through its api. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class DirectCallTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is read from the store on each access, so later assertions see status changes made by
     * either side.
     */
    private val calls get() = TestServer.server.store.calls.values

    private fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
    )

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Waits for the node first, since onNodeWithContentDescription fails at once if nothing
     * matches yet.
     */
    private fun press(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }
    /**
     * This is null when no toast was shown or its view is not a TextView.
     */
    private fun toast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()
    /** Toasts come through a LaunchedEffect collector, which waits for the (paused) clock. */
    private fun waitForToast(text: String) = compose.waitUntil(10_000) { later(20); toast() == text }

    /** Lets the main looper's clock run on by [millis] (the looper is paused; delays wait for it). */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** With the activity stopped there is no Compose root to wait on: runs the main looper until [done]. */
    private fun waitInBackground(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Throws IllegalStateException once 10 s pass without done() turning true.
            check(System.currentTimeMillis() < end) { "timed out in the background" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Starts a call from this peer to peer through the API and returns the server's call id. The
     * kind is voice unless given.
     */
    private fun Peer.calls(peer: Peer, kind: String = "voice") =
        runBlocking { api.call { api.service.startCall(StartCallReq(peer.id, kind)) } }.call!!.id

    /**
     * Opens the named chat from the screen and then its plus panel.
     */
    private fun openChatWith(name: String) {
        compose.waitForText(name)
        click(name)
        press("更多")
    }

    @Test
    fun aVoiceCallFromAProfileRingsOutAndRunsWithMuteSpeakerMinimiseAndHangUp() {
        val bob = Peer("Bob")
        val alice = Peer("Alice")
        alice.befriend(bob)
        alice.logInApp()
        grant()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("通讯录")
            click("通讯录")
            compose.waitForText("新的朋友")
            compose.waitForText("Bob")
            click("Bob")
            compose.waitForText("发消息")
            click("发消息")
            press("更多")
            press("语音通话")
            compose.waitForText("正在呼叫")
            // single fails unless Alice started exactly one call.
            val call = calls.single { it.callerId == alice.id }
            assertEquals("ringing" to bob.id, call.status to call.calleeId)

            // Bob accepts through the API, as his own device would.
            runBlocking { bob.api.call { bob.api.service.acceptCall(call.id) } }
            compose.waitForText("已接通")
            press("静音")
            compose.waitForText("已静音")
            // Which audio-route label shows first is not fixed. The test presses whichever is
            // there and expects the other one after.
            val speaker = if (compose.onAllNodesWithText("扬声器").fetchSemanticsNodes().isEmpty()) "听筒" else "扬声器"
            press(speaker)
            compose.waitForText(if (speaker == "听筒") "扬声器" else "听筒")

            press("最小化")
            // Matching 00:0 holds while the elapsed time stays under ten seconds.
            compose.waitForText("语音通话 · 00:0")
            // Busy, as the app gives it: a second call while one runs is refused on the spot.
            click("视频通话")   // the chat's plus panel is still open behind the call
            waitForToast("当前有通话进行中")
            // Alice still has one call only, so the refused video call never reached the server.
            assertEquals(1, calls.count { it.callerId == alice.id })

            compose.onNodeWithText("语音通话 · 00:0", substring = true).performClick()   // restores the call screen
            compose.waitForText("已接通")
            press("挂断")
            compose.waitForText("通话结束")
            // call was taken from the store before the hang-up, so this relies on the store
            // updating that record in place.
            assertEquals("ended", call.status)
        }
    }

    @Test
    fun anIncomingVideoCallRingsWithANotificationInTheBackgroundAndIsAnsweredWithTheCamera() {
        val bob = Peer("Bob")
        val alice = Peer("Alice")
        alice.befriend(bob)
        alice.logInApp()
        grant()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Ringing means some posted notification carries the video invite text.
        fun ringing() = notifications.allNotifications.any { it.extras.getString("android.text") == "邀请你视频通话" }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Bob")
            // Moving to CREATED stops the activity, so the call arrives with the app in the
            // background.
            scenario.moveToState(Lifecycle.State.CREATED)
            val callId = bob.calls(alice, "video")
            waitInBackground { ringing() }

            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("视频通话邀请")
            press("接听")
            compose.waitForText("已接通 · 00:0")
            assertEquals("active", TestServer.server.store.calls[callId]!!.status)
            // Answering must take the ringing notification away.
            compose.waitUntil(10_000) { !ringing() }
            compose.waitForText("摄像头开")
            press("摄像头开")
            compose.waitForText("摄像头关")

            // Bob ends the call through the API, and the app must then show the ended state.
            runBlocking { bob.api.call { bob.api.service.endCall(callId) } }
            compose.waitForText("通话结束")
        }
    }

    @Test
    fun anIncomingCallCanBeRejectedOrMissedAndABusyPeerCannotBeCalled() {
        val bob = Peer("Bob")
        val carol = Peer("Carol")
        val alice = Peer("Alice")
        alice.befriend(bob)
        carol.befriend(bob)
        alice.logInApp()
        grant()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Bob")
            val rejected = bob.calls(alice)
            compose.waitForText("语音通话邀请")
            press("拒接")
            compose.waitForText("已拒绝")
            assertEquals("rejected", TestServer.server.store.calls[rejected]!!.status)
            // 1 200 ms of paused clock is enough to pass that linger before the test waits for the
            // text to go.
            later(1_200)   // the ended screen lingers for 1.1 s
            compose.waitUntil(5_000) { compose.onAllNodesWithText("已拒绝").fetchSemanticsNodes().isEmpty() }

            val missed = bob.calls(alice)
            compose.waitForText("语音通话邀请")
            // Bob gives up before Alice answers, so the server must record missed rather than
            // ended.
            runBlocking { bob.api.call { bob.api.service.endCall(missed) } }
            compose.waitForText("未接听")
            assertEquals("missed", TestServer.server.store.calls[missed]!!.status)
            // Lets the missed screen close the same way before the next call.
            later(1_200)

            // Bob is now in a call with Carol, so Alice's call to him must be refused with a
            // toast.
            bob.calls(carol)
            openChatWith("Bob")
            press("语音通话")
            waitForToast("对方正在通话中")
        }
    }
}
