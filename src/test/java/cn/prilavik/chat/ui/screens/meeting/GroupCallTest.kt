/*
 * Drives group voice calls through MainActivity's Compose UI under Robolectric. A Peer owns a
 * group "Team" created through the test server's api, the app logs in as one member, and each step
 * is checked on screen and in the server's stored group. The helpers poll the semantics tree for
 * up to 10 s. waitForToast also idles the main looper between polls so that the toast gets posted.
 * The first test starts, minimises, reopens and ends a call from the app. The second joins a call
 * a Peer started and leaves it running.
 */
package cn.prilavik.chat.ui.screens.meeting

import android.Manifest
import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.data.api.GroupCallReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Group voice calls, started in the app or by a Peer through its api. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class GroupCallTest {
    /**
     * Effects launched from composition run on a StandardTestDispatcher, which queues their work
     * instead of running it at once, so waits must give the clock time for them to progress.
     */
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())

    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Matches the whole text exactly and fails if no node or more than one node shows it, so it is
     * only used once the text has been waited for.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Waits until at least one node has [description], then clicks the first; a plain onNode
     * lookup would fail on duplicates.
     */
    private fun press(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    }
    /**
     * Matches as a substring, so a banner whose suffix varies counts as gone only when no variant
     * is left.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }
    /**
     * Each poll advances the main looper by 20 ms, then compares the latest toast's text exactly;
     * a toast whose view is not a TextView never matches.
     */
    private fun waitForToast(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString() == text
    }

    /**
     * Befriends the two first, then creates the group with [member] as its only other member; the
     * `!!` fails the test if the response carries no group.
     */
    private fun team(owner: Peer, member: Peer): Long {
        owner.befriend(member)
        return runBlocking { owner.api.call { owner.api.service.createGroup(CreateGroupReq("Team", listOf(member.id))) } }.group!!.id
    }

    /**
     * Alice is both owner and app user and Bob never joins, so her hanging up leaves the call
     * empty and the server's group.call must go back to null.
     */
    @Test
    fun aCallStartedFromTheGroupChatShowsItsBannerWhileMinimisedAndEndsWhenTheLastOneHangsUp() {
        val bob = Peer("Bob")
        val alice = Peer("Alice")
        val group = TestServer.server.store.groups[team(alice, bob)]!!
        alice.logInApp()
        // Granted before launch, as the test expects the microphone to be on as soon as the call
        // screen shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Team")
            click("Team")
            press("更多")
            press("群通话")
            compose.waitForText("通话中 · ")
            compose.waitForText("麦克风已开")
            assertNotNull(group.call)

            press("最小化")
            compose.waitForText("群通话进行中（Alice 发起）")
            // The minimised chip is told apart from the banner and the menu entry by also needing
            // a click action and a timer containing "00:0", which holds while the elapsed time
            // reads 00:00 to 00:09.
            compose.onNode(hasText("群通话") and hasClickAction() and hasText("00:0", substring = true)).performClick()
            compose.waitForText("通话中 · ")

            // Hanging up as the last one is checked three ways: the exit toast, the banner
            // leaving, and a null call on the server.
            press("挂断")
            waitForToast("已退出群通话")
            gone("群通话进行中")
            assertNull(group.call)
        }
    }

    /**
     * Bob owns the group and starts the call through his api while Alice has the chat open, so the
     * banner has to arrive as a live update.
     */
    @Test
    fun aMemberJoinsAPeersCallFromTheBannerAndHangsUpWhileItGoesOn() {
        val alice = Peer("Alice")
        val bob = Peer("Bob")
        val groupId = team(bob, alice)
        alice.logInApp()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Team")
            click("Team")
            compose.waitForText("Bob 创建了群聊")
            // Sent only after the chat has rendered its first message, so the banner cannot come
            // from the chat's initial load.
            runBlocking { bob.api.call { bob.api.service.startGroupCall(groupId, GroupCallReq("voice")) } }
            compose.waitForText("群通话进行中（Bob 发起）")
            click("加入")
            compose.waitForText("通话中 · ")
            (app as TestApp).container.meetingRoom.room!!.connectRemote(bob.id.toString(), "Bob")
            compose.waitForText("Bob")
            press("麦克风已开")
            compose.waitForText("麦克风已关")

            // Alice leaves while Bob stays connected, so the banner must come back and the server
            // must still hold the call.
            press("挂断")
            waitForToast("已退出群通话")
            compose.waitForText("群通话进行中（Bob 发起）")
            assertNotNull(TestServer.server.store.groups[groupId]!!.call)
        }
    }
}
