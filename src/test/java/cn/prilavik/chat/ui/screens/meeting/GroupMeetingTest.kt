/*
 * Runs group meetings end to end under Robolectric. Peers act through the test server's api,
 * remote participants are connected to the app's meeting room by hand, and each step is checked
 * both in the Compose UI and in the server's stored group. The first test follows the host through
 * starting, muting, commenting, paging participants, muting and removing a member, minimising,
 * picture-in-picture and ending. The second has a member join from the chat banner and leave
 * without ending the meeting.
 */
package cn.prilavik.chat.ui.screens.meeting

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.data.api.GroupMeetingCommentReq
import cn.prilavik.chat.data.api.GroupMeetingStartReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Group meetings: the app's account and Peers acting through their api (their media clients join the stand-in room). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class GroupMeetingTest {
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Looked up on each read; the `!!` fails the test if the app has not joined a meeting, so it
     * is only used after the meeting screen shows.
     */
    private val room get() = (app as TestApp).container.meetingRoom.room!!

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Waits for any node with [description] and clicks the first, which tolerates duplicates a
     * single-node lookup would reject.
     */
    private fun press(description: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    }
    /**
     * Requires both the text and a click action, which tells a button apart from plain text with
     * the same words; it still fails if two such nodes match.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /** Waits for [text], letting the paused main clock run (snackbars and collectors wait on it). */
    private fun waitFor(text: String) {
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** A group "Team" owned by [owner] with [members]; returns its id. */
    private fun team(owner: Peer, vararg members: Peer): Long {
        // Befriends each member first, then creates the group with all their ids in one request.
        members.forEach { owner.befriend(it) }
        return runBlocking { owner.api.call { owner.api.service.createGroup(CreateGroupReq("Team", members.map { it.id })) } }.group!!.id
    }

    @Test
    fun theHostStartsAMeetingRunsItAndEndsIt() {
        val bob = Peer("Bob")
        val alice = Peer("Alice")
        val groupId = team(alice, bob)
        alice.logInApp()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Declares picture-in-picture support, so that the activity can enter that mode when the
        // user leaves later in the test.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val group = TestServer.server.store.groups[groupId]!!
        // The scenario is kept so that later steps can reach the live activity through onActivity.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Team")
            click("Team")
            press("更多")
            press("群会议")
            compose.waitForText("发起群会议")
            click("开始会议")
            // Only Alice is in the room at first; the header's count is the one thing checked
            // about participants until Bob and the guests connect.
            compose.waitForText("1人 · ")
            compose.waitForText("还没有评论")
            assertNotNull(group.meeting)

            // Mic: on after joining; the button turns it off.
            press("静音")
            compose.waitForText("开麦")

            // Comments: Bob's through his api, Alice's through the box.
            runBlocking { bob.api.call { bob.api.service.sendMeetingComment(groupId, GroupMeetingCommentReq("我到了")) } }
            compose.onNodeWithText("说点什么…").performTextInput("大家好")
            // Alice's comment goes through the text box and send button; both her comment and
            // Bob's api comment must then appear in the list.
            press("发送")
            compose.waitForText("大家好")
            compose.waitForText("我到了")

            // Participants: Bob and nine guests join; the tenth on fills a second page.
            runBlocking { bob.api.call { bob.api.service.joinGroupMeeting(groupId) } }
            room.connectRemote(bob.id.toString(), "Bob")
            (1..9).forEach { room.connectRemote("guest$it", "Guest $it") }
            // Alice, Bob and nine guests make 11. Guest 9, connected last, must not be on the
            // first page until 下一页 is pressed.
            compose.waitForText("11人 · ")
            assertTrue(compose.onAllNodesWithText("Guest 9").fetchSemanticsNodes().isEmpty())
            press("下一页")
            compose.waitForText("Guest 9")
            press("上一页")
            // Going back must hide Guest 9 again, so the participants are paged rather than
            // appended to one list.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Guest 9").fetchSemanticsNodes().isEmpty() }

            // The host mutes Bob, then takes him out of the meeting.
            button("Bob")
            button("静音")
            waitFor("已将 Bob 静音")
            // Compared as sets, so order and repeated ids in muted make no difference.
            assertEquals(setOf(bob.id), group.meeting!!.muted.toSet())
            button("Bob")
            button("移出会议")
            // The second 移出 confirms the removal.
            button("移出")
            waitFor("已将 Bob 移出会议")
            // The count drops to 10 before Bob's media client disconnects on the next line, so it
            // follows the server's kick rather than the room.
            compose.waitForText("10人 · ")
            room.disconnectRemote(bob.id.toString())   // Bob's client, told of the kick, leaves
            // Bob's id stays in kicked after he has left the room, and kicked is checked apart
            // from muted.
            assertEquals(setOf(bob.id), group.meeting!!.kicked.toSet())

            // Minimise to the floating window and back.
            press("最小化")
            // Matches the floating window by its label, a click action and a time text containing
            // "00:0".
            val floating = hasText("群会议") and hasText("00:0", substring = true) and hasClickAction()
            compose.waitUntil(10_000) { compose.onAllNodes(floating).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(floating).performClick()
            compose.waitForText("10人 · ")

            // Leaving the app with the meeting open goes to picture-in-picture, which shows only the meeting.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
            // After the user-leaving call the activity must already be in picture-in-picture.
            scenario.onActivity { assertTrue(it.isInPictureInPictureMode) }
            // The mode-change callback is invoked by hand so that the UI reacts to
            // picture-in-picture.
            scenario.onActivity { it.onPictureInPictureModeChanged(true, it.resources.configuration) }
            // In that mode the comments section (评论) has to vanish while the meeting label stays.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("评论").fetchSemanticsNodes().isEmpty() }
            compose.waitForText("群会议")
            // Switched back before the end buttons are used, so the full controls are on screen
            // again.
            scenario.onActivity { it.onPictureInPictureModeChanged(false, it.resources.configuration) }

            // Ending takes two taps, the second confirming it; the server must then drop the
            // meeting.
            button("结束")
            button("结束会议")
            compose.waitForText("会议已结束")
            assertNull(group.meeting)
        }
    }

    /**
     * Bob starts 周会 before Alice logs in, so the banner must come from the chat's initial load.
     */
    @Test
    fun aMemberJoinsARunningMeetingFromTheChatBannerAndLeavesIt() {
        val alice = Peer("Alice")
        val bob = Peer("Bob")
        val groupId = team(bob, alice)
        runBlocking { bob.api.call { bob.api.service.startGroupMeeting(groupId, GroupMeetingStartReq("周会")) } }
        alice.logInApp()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Team")
            click("Team")
            compose.waitForText("群会议进行中：周会")
            click("加入")
            compose.waitForText("1人 · ")
            room.connectRemote(bob.id.toString(), "Bob")
            compose.waitForText("2人 · ")
            // Only hosts manage members: for a member, the others' badges take no tap.
            assertTrue(compose.onAllNodes(hasText("Bob") and hasClickAction()).fetchSemanticsNodes().isEmpty())

            button("离开")
            compose.waitForText("确定离开本次会议？")
            // The confirm button has the same text as the bar's 离开, so it is picked by having a
            // dialog among its ancestors.
            compose.onNode(hasText("离开") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("群会议进行中：周会")
            // A member leaving keeps the meeting on the server, and the chat banner comes back.
            assertNotNull(TestServer.server.store.groups[groupId]!!.meeting)
        }
    }
}
