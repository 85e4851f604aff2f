/*
 * Drives global search from the home bar. A friend, a group with me in it and a message are seeded
 * through the friend's API before launch; then one query is typed and each kind of result is
 * opened and left again. search opens the page and types. backTo returns from a result page and
 * retypes the query only when the field no longer holds it, so the test works whether or not the
 * page keeps its text.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Global search from the home bar: users, groups, chats and messages, each opening where it belongs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = SCREEN)
class SearchTest {
    @get:Rule val compose = appRule()

    private fun search(query: String) {
        compose.waitForText("首页")
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.waitForText("搜索好友、群聊或聊天记录")
        // performTextInput appends to what the field holds, so this expects an empty field, as on
        // a freshly opened page.
        compose.onNode(hasSetTextAction()).performTextInput(query)
    }

    /** Goes back to the search page and makes sure it still searches for [query]. */
    private fun backTo(query: String) {
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForText("搜索")
        // Only a text field whose text equals the query counts as still searching for it.
        if (compose.onAllNodes(hasSetTextAction() and hasText(query)).fetchSemanticsNodes().isEmpty()) {
            compose.onNode(hasSetTextAction()).performTextReplacement(query)
        }
    }

    @Test
    fun usersGroupsChatsAndMessagesOpenTheirPages() {
        val me = Peer("Seeker")
        val friend = Peer("Searchy").also { it.befriend(me) }
        // The friend creates the group with me as a member, so its search result shows as joined.
        runBlocking { friend.api.call { friend.api.service.createGroup(CreateGroupReq("Searchy Guild", listOf(me.id))) } }
        friend.say(me, "pineapple pizza tonight")
        compose.launchOn(me, "首页") {
            search("Searchy")
            compose.waitForText("橘子号 ${friend.account}")
            compose.onNodeWithText("橘子号 ${friend.account}").performClick()
            compose.waitForText("发消息")
            backTo("Searchy")

            // The joined label marks the group result before it is opened.
            compose.waitForText("已加入")
            // An ordinary group gets no pretty-number badge.
            compose.onAllNodes(hasText("靓")).assertCountEquals(0)
            compose.onNodeWithText("Searchy Guild").performClick()
            compose.waitForText("群聊信息")
            backTo("Searchy")

            // The chat with Searchy, found by its title, shows its last message.
            compose.waitForText("pineapple pizza tonight")
            compose.onNodeWithText("pineapple pizza tonight").performClick()
            // The chat screen is recognised by its info icon once it loads.
            compose.waitForDesc("聊天信息")
            compose.onNodeWithContentDescription("返回").performClick()

            compose.waitForText("搜索")
            // Replacing rather than appending swaps the query for a word found only in the
            // message.
            compose.onNode(hasSetTextAction()).performTextReplacement("pineapple")
            compose.waitForText("聊天记录")
            // A message hit shows the sender, a full-width colon, then the message text.
            compose.onNodeWithText("Searchy：pineapple pizza tonight").performClick()
            compose.waitForDesc("聊天信息")
            compose.onNodeWithText("pineapple pizza tonight").assertExists()
        }
    }
}
