/*
 * Robolectric UI tests of adding a friend from the Contacts tab, run against the in-process test
 * server. Each test first sets up peers over the API, using privacy to pick the other side's add
 * mode. launchOnAddFriend then logs in, opens the add-friend screen, stores its search field in
 * search and runs the test body. Results are read straight from the server's store.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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

/**
 * 添加好友 from the Contacts tab: search by number or nickname, then each of the other side's add modes.
 * 320dp wide: Robolectric (issue 8460) never finishes laying out a Compose Dialog holding a text field on a wider screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w320dp-h891dp-xxhdpi")
class FriendAddTest {
    /**
     * An empty rule sets no content of its own; it attaches to whatever the launched MainActivity
     * shows, so every wait and click must run while the ActivityScenario is open.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so the test server's store is looked up again on each access rather than captured
     * once.
     */
    private val store get() = TestServer.server.store

    /**
     * The update is sent with this peer's own API and blocks until it finishes; apply returns the
     * peer, so it chains onto a constructor as in the tests below, and the trailing Unit drops
     * whatever the call returned.
     */
    private fun Peer.privacy(req: PrivacyUpdateReq) = apply { runBlocking { api.call { api.service.updatePrivacy(req) }; Unit } }
    /**
     * The !! throws if this peer's id is not in the store.
     */
    private fun Peer.isFriendOf(other: Peer) = store.users[id]!!.friends.containsKey(other.id)
    /**
     * single throws unless exactly one request goes from one peer to the other, so a duplicate
     * request also fails the test.
     */
    private fun request(from: Peer, to: Peer) = store.friendRequests.values.single { it.fromId == from.id && it.toId == to.id }

    /**
     * Set only inside launchOnAddFriend, so it may be used only from that method's block.
     */
    private lateinit var search: SemanticsNodeInteraction
    /**
     * Both the search field and a dialog's field accept text; the dialog-ancestor condition leaves
     * only the dialog's field, as onNode needs a single match.
     */
    private fun dialogField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    private fun launchOnAddFriend(me: Peer, block: () -> Unit) {
        // The login must come before the launch so that the activity starts signed in; use closes
        // the scenario once block returns.
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("通讯录")
            compose.onNodeWithText("通讯录").performClick()
            compose.waitForText("新的朋友")
            compose.onNodeWithContentDescription("添加好友").performClick()
            compose.waitForText("输入橘子号或昵称")
            // At this moment the search box is the only text field on screen, so an unscoped
            // matcher finds it.
            search = compose.onNode(hasSetTextAction())
            block()
        }
    }

    private fun find(query: String, shows: String) {
        // Replacement rather than input, so a new query overwrites the previous one instead of
        // being appended to it.
        search.performTextReplacement(query)
        compose.waitForText(shows)
    }

    @Test
    fun aDirectAddByNumberMakesFriendsAndAVerifyAddByNicknameWaits() {
        val me = Peer("Seeker")
        val dora = Peer("Direct Dora")
        val vera = Peer("Verify Vera").privacy(PrivacyUpdateReq(friendAddMode = "verify"))
        launchOnAddFriend(me) {
            // The field is still empty here, so appending the number is the whole query; the !!
            // fails if the peer has no number.
            search.performTextInput(dora.user.orangeId!!)
            compose.waitForText("可直接添加")
            compose.onNodeWithText("添加").performClick()
            compose.waitForText("我是橘子聊用户")
            compose.onNodeWithText("发送").performClick()
            compose.waitForText("好友申请已发送")
            // In direct mode the friendship already exists once the sent notice shows.
            assertTrue(me.isFriendOf(dora))

            find("Verify Vera", "需要验证信息")
            compose.onNodeWithText("添加").performClick()
            dialogField().performTextReplacement("Seeker here")
            compose.onNodeWithText("发送").performClick()
            compose.waitForText("等待验证")
            // Status and message are compared as one pair, so a failure shows both values.
            assertEquals("pending" to "Seeker here", request(me, vera).let { it.status to it.message })
        }
    }

    @Test
    fun questionAndConfirmModesAskTheQuestionAndAWrongAnswerIsRefused() {
        val me = Peer("Answerer")
        val quiz = PrivacyUpdateReq(friendAddMode = "question", friendQuestion = "Favourite fruit?", friendAnswer = "mango")
        val quinn = Peer("Question Quinn").privacy(quiz)
        val cora = Peer("Confirm Cora").privacy(quiz.copy(friendAddMode = "confirm"))
        launchOnAddFriend(me) {
            find("Question Quinn", "验证问题：Favourite fruit?")
            compose.onNodeWithText("答题").performClick()
            compose.waitForText("回答验证问题")
            dialogField().performTextInput("apple")
            compose.onNodeWithText("发送").performClick()
            compose.waitForText("验证问题回答错误")
            dialogField().performTextReplacement("mango")
            compose.onNodeWithText("发送").performClick()
            // Polls up to 10 s until the friendship exists and no dialog is left, so the next
            // search is not typed while the dialog is still open.
            compose.waitUntil(10_000) { me.isFriendOf(quinn) && compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

            // Confirm mode: the right answer, then Cora still has to agree.
            find("Confirm Cora", "需要对方确认")
            compose.onNodeWithText("添加").performClick()
            compose.waitForText("Favourite fruit?")
            // Capitalised, unlike the stored answer "mango"; the test expects this answer to be
            // accepted and the request to be left pending.
            dialogField().performTextInput("Mango")
            compose.onNodeWithText("发送").performClick()
            compose.waitForText("等待验证")
            assertEquals("pending", request(me, cora).status)
        }
    }

    @Test
    fun blockedAndAlreadyAskedUsersOfferNoAddAndNobodyIsFoundForNonsense() {
        val me = Peer("Prober")
        Peer("Closed Bea").privacy(PrivacyUpdateReq(blockFriendRequests = true))
        val pete = Peer("Pending Pete").privacy(PrivacyUpdateReq(friendAddMode = "verify"))
        // Sent before the app starts, so the search already finds the pending request.
        runBlocking { me.api.call { me.api.service.sendFriendRequest(FriendRequestReq(toUserId = pete.id, message = "hi")) } }
        launchOnAddFriend(me) {
            find("Closed Bea", "已禁止加好友")
            compose.onNodeWithText("不可添加").assertExists()
            // A request sent earlier shows as waiting, not as a second add.
            find("Pending Pete", "等待验证")
            // A count of zero means no add button appears anywhere on the screen.
            compose.onAllNodesWithText("添加").assertCountEquals(0)
            find("nobody-at-all", "没有找到相关用户")
        }
    }
}
