/*
 * Tests the Contacts tab for a logged-in user. launchOnContacts logs in, starts MainActivity,
 * switches to the tab and waits for the 新的朋友 entry before each body runs, and the scenario closes
 * afterwards. One test checks the friend list grouped by letter, the folding 我的好友 section, the
 * letter index and the search filter. The other seeds a pending friend request and a group over
 * the API, then follows each entry to its page and back.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.data.api.FriendRequestReq
import cn.prilavik.chat.data.api.PrivacyUpdateReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Contacts tab: friends by letter with the index and search, its tabs and its entries. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ContactsTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun launchOnContacts(me: Peer, block: () -> Unit) {
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("通讯录")
            compose.onNodeWithText("通讯录").performClick()
            compose.waitForText("新的朋友")
            block()
        }
    }

    /**
     * Taps the top bar's back button, found by its content description.
     */
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    @Test
    fun friendsStandByLetterAndTheIndexAndSearchFindThem() {
        val me = Peer("Lister")
        // Each of the seven peers befriends me, which gives the 7人 count checked below.
        listOf("Amy", "Ben", "Cat", "Dan", "Eve", "Fay", "Zed").forEach { Peer(it).befriend(me) }
        launchOnContacts(me) {
            compose.waitForText("Amy")
            compose.onNodeWithText("7人").assertExists()
            // The 我的好友 section folds and unfolds.
            compose.onNodeWithText("我的好友").performClick()
            // Folding the section removes Amy's node entirely, not just from view.
            compose.waitUntil { compose.onAllNodesWithText("Amy").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("我的好友").performClick()
            compose.waitForText("Amy")
            // Zed sits below the screen until its letter in the index is tapped.
            compose.onAllNodesWithText("Zed").assertCountEquals(0)
            // Tapping Z in the index brings Zed's row into the composed list.
            compose.onNodeWithText("Z").performClick()
            compose.waitForText("Zed")

            // onNode needs exactly one match, so the search box must be the only editable field on
            // the page.
            val search = compose.onNode(hasSetTextAction())
            // A lowercase ze still keeps Zed and drops Amy, so the filter is expected to ignore
            // case.
            search.performTextInput("ze")
            compose.waitUntil { compose.onAllNodesWithText("Amy").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Zed").assertExists()
            // A search for nobody says so rather than showing an empty page.
            search.performTextReplacement("nobody")
            compose.waitForText("没有找到匹配的好友")
            // Replacing the text restores a match after the empty result.
            search.performTextReplacement("zed")
            compose.waitForText("Zed")
            compose.onNodeWithText("Zed").performClick()
            compose.waitForText("暂无动态")
        }
    }

    @Test
    fun theNewFriendsAndAddFriendEntriesAndTheGroupChatsTabLeadToTheirPages() {
        val me = Peer("Hub")
        // friendAddMode is set to verify before Asker sends a request, so the request stays
        // pending and is counted on the badge.
        runBlocking { me.api.call { me.api.service.updatePrivacy(PrivacyUpdateReq(friendAddMode = "verify")) } }
        val asker = Peer("Asker")
        runBlocking { asker.api.call { asker.api.service.sendFriendRequest(FriendRequestReq(toUserId = me.id, message = "let me in")) } }
        runBlocking { me.api.call { me.api.service.createGroup(CreateGroupReq("Hub Club", emptyList())) } }
        launchOnContacts(me) {
            // The badge on 新的朋友 counts the pending request.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("新的朋友") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("新的朋友").performClick()
            compose.waitForText("let me in")
            back()

            compose.waitForText("新的朋友")
            // The add-friend page is found by the button's content description and recognised by
            // its field hint.
            compose.onNodeWithContentDescription("添加好友").performClick()
            compose.waitForText("输入橘子号或昵称")
            back()

            // The tabs: 分组 / 好友 / 群聊; the group-chat tab lists the group and opens its chat.
            compose.waitForText("新的朋友")
            // Index 1 is the 群聊 tab; index 0 is another node with the same text.
            compose.onAllNodesWithText("群聊")[1].performClick()
            // The tab's header counts the one group Hub created.
            compose.waitForText("群聊 (1)")
            compose.onNodeWithText("Hub Club").performClick()
            // Opening the group reaches its chat, where the creation system message ends in 创建了群聊.
            compose.waitForText("创建了群聊")
        }
    }
}
