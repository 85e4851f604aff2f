/*
 * Exercises a user's profile page in the full app through the shared app rule. Each test logs a
 * Peer in on a given tab, walks the profile's actions in the Compose UI and checks the outcome in
 * the test server's data through server { }. One test adds strangers found by search, with and
 * without a verification question. One messages a friend, sets a remark, shares their card and
 * opens their moments. One reports a friend, blocks and unblocks them, then deletes them.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import cn.prilavik.chat.ui.screens.discover.SCREEN
import cn.prilavik.chat.ui.screens.discover.appRule
import cn.prilavik.chat.ui.screens.discover.launchOn
import cn.prilavik.chat.ui.screens.discover.post
import cn.prilavik.chat.ui.screens.discover.server
import cn.prilavik.chat.ui.screens.discover.tab
import cn.prilavik.chat.ui.screens.discover.waitForDesc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A user's profile: adding, messaging, remarking, sharing, reporting, blocking and deleting them; their moments. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = SCREEN)
class UserProfileTest {
    @get:Rule val compose = appRule()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Opens [name]'s profile from the contacts list. */
    private fun openFriend(name: String) {
        compose.tab("通讯录")
        compose.waitForText(name)
        click(name)
        // Waits for a row of the profile page, so the profile counts as loaded before anything is
        // clicked.
        compose.waitForText("橘子号")
    }

    @Test
    fun aStrangerFoundBySearchIsAddedAsAFriend() {
        val me = Peer("Adder")
        val stranger = Peer("Newcomer")
        compose.launchOn(me, "首页") {
            compose.onNodeWithContentDescription("搜索").performClick()
            // Searches by the stranger's account rather than their display name.
            compose.onNode(hasSetTextAction()).performTextInput(stranger.account)
            compose.waitForText("Newcomer")
            click("Newcomer")
            compose.waitForText("添加到通讯录")
            click("添加到通讯录")
            // The request form comes filled with the sender's name; Newcomer's add mode is left as
            // created, and sending makes them friends at once.
            compose.waitForText("我是Adder")
            click("发送")
            compose.waitForText("已添加为好友")
            compose.waitForText("设置备注")
            assertTrue(server { areFriends(me.id, stranger.id) })

            // One who confirms requests answers a question first; the request then waits for them.
            val asker = Peer("Asker")
            // Set directly on the server's user record before Asker's profile is opened, so the
            // app meets the confirm mode and the question.
            server { users[asker.id]!!.apply { friendAddMode = "confirm"; friendQuestion = "Favourite fruit?"; friendAnswer = "kiwi" } }
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("搜索")
            // Replacement, not input, because the search box still holds the first account.
            compose.onNode(hasSetTextAction()).performTextReplacement(asker.account)
            compose.waitForText("Asker")
            click("Asker")
            compose.waitForText("添加到通讯录")
            click("添加到通讯录")
            compose.waitForText("Favourite fruit?")
            compose.onNode(hasSetTextAction()).performTextInput("kiwi")
            click("发送申请")
            compose.waitForText("好友申请已发送")
            // pendingRequest gives null when there is none, so a missing request fails as null
            // against "pending".
            assertEquals("pending", server { pendingRequest(me.id, asker.id)?.status })
            // Leaving while the message shows would keep the next test from ever idling.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("好友申请已发送").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aFriendIsMessagedRemarkedAndSharedAndTheirMomentsShown() {
        val me = Peer("Sharer")
        val pal = Peer("Pal").also { it.befriend(me) }
        // A second friend, so the share picker has someone to send Pal's card to.
        val other = Peer("Other").also { it.befriend(me) }
        // Posted oldest first: the profile shows the latest, and the moments page must show both.
        pal.post("pal's older moment")
        pal.post("pal's latest moment")
        compose.launchOn(me, "通讯录") {
            openFriend("Pal")
            click("发消息")
            compose.waitForDesc("聊天信息")
            // 返回 leads back to the profile, where 设置备注 is awaited next.
            compose.onNodeWithContentDescription("返回").performClick()

            compose.waitForText("设置备注")
            click("设置备注")
            compose.onNode(hasSetTextAction()).performTextInput("Bestie")
            click("保存")
            compose.waitForText("备注已保存")
            // The remark is stored on me's friend entry for Pal, not on Pal's own record.
            assertEquals("Bestie", server { users[me.id]!!.friends[pal.id]!!.remark })

            compose.onNodeWithContentDescription("分享名片").performClick()
            compose.waitForText("Other")
            click("Other")
            click("发送")
            compose.waitForText("已分享给 1 位好友")
            val card = server { directConversation(me.id, other.id, create = false)!!.messages.last().content }
            // The card is the last message of the direct chat with Other and must carry Pal's id
            // as a JSON "userId" field; the card itself is the failure message.
            assertTrue(card, card.contains("\"userId\":${pal.id}"))

            click("pal's latest moment")
            compose.waitForText("Pal 的动态")
            compose.waitForText("pal's older moment")
        }
    }

    @Test
    fun aFriendIsReportedBlockedUnblockedAndDeleted() {
        val me = Peer("Judge")
        val rogue = Peer("Rogue").also { it.befriend(me) }
        compose.launchOn(me, "通讯录") {
            openFriend("Rogue")
            compose.onNodeWithContentDescription("举报").performClick()
            click("骚扰辱骂")
            click("提交")
            compose.waitForText("已提交，我们会尽快处理")
            // single fails if Judge has filed no report or more than one.
            assertEquals("骚扰辱骂", server { reports.single { it.reporterId == me.id }.reason })

            click("加入黑名单")
            click("拉黑")
            compose.waitUntil(10_000) { server { rogue.id in users[me.id]!!.blocked } }
            // Reopened from contacts to check that the profile now offers 解除黑名单.
            openFriend("Rogue")
            compose.waitForText("解除黑名单")
            click("解除黑名单")
            click("解除")
            compose.waitUntil(10_000) { server { rogue.id !in users[me.id]!!.blocked } }

            openFriend("Rogue")
            click("删除好友")
            click("删除")
            // After the deletion the app must land on the home tab, and Judge's own friends map
            // must no longer hold Rogue.
            compose.waitUntil(10_000) { server { !areFriends(me.id, rogue.id) } }
            compose.waitForText("首页")
            assertFalse(server { users[me.id]!!.friends.containsKey(rogue.id) })
        }
    }
}
