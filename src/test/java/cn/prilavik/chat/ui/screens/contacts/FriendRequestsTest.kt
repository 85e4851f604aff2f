/*
 * Robolectric tests of the 新的朋友 list: received requests are accepted or rejected, sent ones are
 * listed, the Contacts badge clears and new requests arrive live. Peers in verify mode keep
 * incoming requests pending instead of becoming friends at once. Requests are made over the API
 * before the app starts. launchOnNewFriends then waits for the expected badge count on the entry
 * before opening it. Checks use both screen text and the server's store.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.FriendRequestReq
import cn.prilavik.chat.data.api.PrivacyUpdateReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 新的朋友: requests received and sent, accept, reject, the badge on the Contacts entry, live arrivals. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class FriendRequestsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val store get() = TestServer.server.store

    /**
     * Puts this peer in verify mode, so requests sent to it stay pending until it answers.
     */
    private fun Peer.verifyMode() = runBlocking { api.call { api.service.updatePrivacy(PrivacyUpdateReq(friendAddMode = "verify")) } }
    private fun Peer.ask(to: Peer, message: String) =
        runBlocking { api.call { api.service.sendFriendRequest(FriendRequestReq(toUserId = to.id, message = message)) } }

    /**
     * badge is the expected count, as text; the wait needs one node holding both the entry's title
     * and that count, for up to 10 s.
     */
    private fun launchOnNewFriends(me: Peer, badge: String, block: () -> Unit) {
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("通讯录")
            compose.onNodeWithText("通讯录").performClick()
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("新的朋友") and hasText(badge)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("新的朋友").performClick()
            block()
        }
    }

    @Test
    fun incomingRequestsAreAcceptedOrRejectedAndTheBadgeClears() {
        // Only the two received requests count for the badge, so it reads "2". The request from me
        // to Faraway is a sent one and shows in the 已发送 tab.
        val me = Peer("Gatekeeper").apply { verifyMode() }
        val liked = Peer("Welcome")
        val spurned = Peer("Spurned")
        val far = Peer("Faraway").apply { verifyMode() }
        liked.ask(me, "hello from Welcome")
        spurned.ask(me, "hello from Spurned")
        me.ask(far, "hello Faraway")
        launchOnNewFriends(me, "2") {
            compose.waitForText("hello from Welcome")
            // Newest first: Spurned's card, then Welcome's.
            compose.onAllNodesWithText("接受")[1].performClick()
            compose.waitForText("已添加")
            // Once Welcome's card is handled, only Spurned's card still has a reject button, so
            // the single-node lookup finds exactly one.
            compose.onNodeWithText("拒绝").performClick()
            compose.waitForText("已拒绝")
            assertTrue(store.users[me.id]!!.friends.containsKey(liked.id))
            assertEquals("rejected", store.friendRequests.values.single { it.fromId == spurned.id }.status)

            compose.onNodeWithText("已发送").performClick()
            compose.waitForText("Faraway")
            compose.onNodeWithText("等待验证").assertExists()

            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("Welcome")
            // Neither "2" nor "1" may sit on the entry any more: both received requests have been
            // answered, so the badge is gone.
            compose.onAllNodes(hasText("新的朋友") and hasText("2")).assertCountEquals(0)
            compose.onAllNodes(hasText("新的朋友") and hasText("1")).assertCountEquals(0)
        }
    }

    @Test
    fun aRequestArrivingWhileTheListIsOpenShowsUp() {
        val me = Peer("Watcher").apply { verifyMode() }
        Peer("Early").ask(me, "early knock")
        launchOnNewFriends(me, "1") {
            compose.waitForText("early knock")
            // Sent while the list is open, so it must appear without the page being reopened.
            Peer("Late").ask(me, "late knock")
            compose.waitForText("late knock")
        }
    }
}
