/*
 * Robolectric tests of the owner's group-management page. They use the helpers shared from
 * GroupInfoTest.kt: store, createGroup, startAs, openGroupInfo, switchOf, waitFor, back and
 * openMemberSettings. Each test builds the group over the API, logs in as the owner and reaches
 * the page through openGroupInfo and openManage. After each UI action, the test polls the server's
 * store before taking the next step.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.JoinGroupReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Group management (群管理): switches, join requests, admins, transfer, upgrade, disband. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so every row shows without scrolling (performScrollTo never ends on the standard test dispatcher).
@Config(application = TestApp::class, qualifiers = "w411dp-h2000dp-xxhdpi")
class GroupManageTest {
    /**
     * A StandardTestDispatcher drives the rule's clock; the second test turns auto-advance off and
     * steps it by hand.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun openManage() {
        compose.waitForText("群管理")
        compose.onNodeWithText("群管理").performClick()
        // This text shows only once the manage page has loaded.
        compose.waitForText("成员管理")
    }

    /**
     * switchOf finds the switch by its row's bounds each time it is called, so the waited-on node
     * and the clicked node are looked up the same way.
     */
    private fun tapSwitch(title: String) {
        compose.onNodeWithText(title).performScrollTo()
        // The switches stay disabled while an earlier change is being saved.
        compose.waitUntil(10_000) { compose.switchOf(title).fetchSemanticsNode().config.contains(SemanticsProperties.Disabled).not() }
        compose.switchOf(title).performClick()
    }

    private fun Peer.askToJoin(groupId: Long) = runBlocking {
        // runBlocking makes the join request finish before the test goes on.
        api.callUnit { api.service.requestJoinGroup(groupId, JoinGroupReq("let me in")) }
    }

    @Test
    fun theOwnerSetsAllMuteVisibilityAndApprovalHandlesJoinRequestsAndDisbands() {
        val me = Peer("Owen"); val ann = Peer("Ann")
        me.befriend(ann)
        val gid = me.createGroup("Club Manage", ann)
        val g = store.groups[gid]!!
        compose.startAs(me) {
            compose.openGroupInfo("Club Manage")
            openManage()
            tapSwitch("全员禁言")
            // Each switch change is confirmed on the server before the next switch is tapped,
            // since a switch stays disabled while the change is saved.
            compose.waitFor { g.allMuted }
            tapSwitch("成员信息可见")
            compose.waitFor { g.hideMembers }
            tapSwitch("进群验证")
            compose.waitFor { g.joinApproval }
            // Two strangers ask to join; the page lists them once reopened.
            val zed = Peer("Zed"); val yan = Peer("Yan")
            zed.askToJoin(gid); yan.askToJoin(gid)
            // The requests were made on the server, not through the UI, so going back and
            // reopening the page is what makes them appear.
            compose.back()
            compose.waitForText("群聊信息")
            openManage()
            compose.waitForText("Zed")
            compose.waitForText("Yan")
            val zedRequest = store.joinRequests.values.single { it.userId == zed.id }
            val yanRequest = store.joinRequests.values.single { it.userId == yan.id }
            // Index 0 is whichever request is listed first. The order is not checked, so the next
            // wait accepts a change in either request.
            compose.onAllNodesWithText("同意")[0].performClick()
            compose.waitFor { zedRequest.status != "pending" || yanRequest.status != "pending" }
            // The other request's buttons come back once the first is handled.
            compose.waitUntil(10_000) {
                // singleOrNull gives null unless exactly one reject button remains, so the wait
                // goes on until only the other request's button is left and it is enabled.
                compose.onAllNodesWithText("拒绝").fetchSemanticsNodes().singleOrNull()?.config?.contains(SemanticsProperties.Disabled) == false
            }
            compose.onAllNodesWithText("拒绝")[0].performClick()
            compose.waitFor { zedRequest.status != "pending" && yanRequest.status != "pending" }
            // Comparing sets checks that one request was approved and one rejected, whichever peer
            // got which.
            assertEquals(setOf("approved", "rejected"), setOf(zedRequest.status, yanRequest.status))
            val approved = if (zedRequest.status == "approved") zed else yan
            assertTrue(g.members.containsKey(approved.id))
            // Disbanding from the manage page.
            compose.onNodeWithText("解散群聊").performScrollTo().performClick()
            compose.onNodeWithText("解散").performClick()
            compose.waitFor { g.disbanded }
            compose.waitForText("通讯录")
        }
    }

    @Test
    fun theOwnerUpgradesMakesAnAdminAndTransfersOwnership() {
        val me = Peer("Owen"); val ann = Peer("Ann"); val bob = Peer("Bob")
        me.befriend(ann); me.befriend(bob)
        // Set directly in the store before the group is created; with this level the page offers
        // the upgrade to a 500-member super group, as the wait at 619 checks.
        store.users[me.id]!!.vipLevel = 2
        val gid = me.createGroup("Club Manage", ann, bob)
        val g = store.groups[gid]!!
        compose.startAs(me) {
            compose.openGroupInfo("Club Manage")
            openManage()
            // Ann becomes an admin from her member settings.
            compose.onNodeWithText("成员管理").performScrollTo().performClick()
            compose.waitForText("Ann")
            compose.onNodeWithText("Ann").performClick()
            compose.openMemberSettings()
            compose.switchOf("设为管理员").performClick()
            compose.waitFor { g.members[ann.id]!!.role == "admin" }
            // Three backs leave member settings, Ann's profile and the member list, returning to
            // the manage page.
            compose.back(); compose.back(); compose.back()
            compose.onNodeWithText("升级群聊").performScrollTo()
            compose.waitForText("可升级为超级群（500 人）")
            compose.onNodeWithText("升级群聊").performClick()
            compose.onNodeWithText("升级").performClick()
            compose.waitFor { g.groupType == "super" }
            // While the upgrade's message still shows, ownership goes to Bob after a confirmation. The clock
            // is held and stepped by hand, so the message stays up.
            compose.waitForText("群聊已升级")
            compose.mainClock.autoAdvance = false
            // Each step advances the held clock five times by 50 ms, waiting for idle after each,
            // so 250 ms of UI time passes per step.
            val step = { repeat(5) { compose.mainClock.advanceTimeBy(50); compose.waitForIdle() } }
            // Invokes the node's click action directly rather than through performClick.
            compose.onNodeWithText("转让群主").performSemanticsAction(SemanticsActions.OnClick)
            step()
            compose.onNodeWithText("Bob").performSemanticsAction(SemanticsActions.OnClick)
            step()
            // After both steps, 500 ms of held time, the upgrade message must still show.
            compose.onNodeWithText("群聊已升级").assertExists()
            compose.onNodeWithText("转让").performSemanticsAction(SemanticsActions.OnClick)
            // Auto-advance goes back on so that the transfer request and the screens after it can
            // finish, letting the waits below complete.
            compose.mainClock.autoAdvance = true
            compose.waitFor { g.ownerId == bob.id }
            // The transfer entry disappearing shows the page has updated now that Bob, not me,
            // owns the group.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("转让群主").fetchSemanticsNodes().isEmpty() }
            // Leaving while the message shows would keep the next test from ever idling.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("已转让群主").fetchSemanticsNodes().isEmpty() }
        }
    }
}
