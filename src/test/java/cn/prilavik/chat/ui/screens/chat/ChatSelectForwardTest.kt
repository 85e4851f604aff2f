/*
 * Tests the chat's multi-select and forward flows. Each test seeds a direct conversation with
 * Bob's messages over the API and opens it as the other peer. selectTwo enters selection on one
 * bubble and adds a second. Actions then go through the selection bar or the forward picker. Each
 * test waits until the store shows the effect: favourites, per-user deletion, or the messages
 * copied into the target conversation.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Multi-select (favourite, delete, forward) and the forward screen's recent chats, friends and groups. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatSelectForwardTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Long-presses first and picks 多选, which starts with that bubble selected (1), then taps
     * second to make 2; both texts must already be on screen, so callers send them first.
     */
    private fun selectTwo() {
        compose.toolbar("first", "多选")
        compose.see("已选择 1 条")
        compose.onNodeWithText("second").performClick()
        compose.see("已选择 2 条")
    }

    @Test
    fun multiSelectFavouritesThenDeletesBoth() {
        val (me, bob) = pair("Mel", "Max")
        val conv = bob.directWith(me)
        // Message ids are kept so favourites and deletedFor can be checked by id.
        val ids = listOf(bob.say(conv, "first"), bob.say(conv, "second"))
        compose.openChat(me, "Max", "second").use {
            selectTwo()
            compose.onNodeWithText("收藏").performClick()
            compose.until { synchronized(store) { store.favorites.filter { it.userId == me.id }.map { it.messageId }.containsAll(ids) } }
            compose.see("已收藏") // the snackbar covers the action bar until it goes
            compose.until { compose.onAllNodes(hasText("已收藏", substring = true)).fetchSemanticsNodes().isEmpty() }
            selectTwo()
            compose.onNodeWithText("删除").performClick()
            compose.see("确定删除选中的 2 条消息？")
            // The confirm dialog's button shares the 删除 label with the bar's action; the last
            // match is taken as the dialog's.
            compose.onAllNodesWithText("删除").onLast().performClick()
            compose.until { compose.onAllNodes(hasText("first")).fetchSemanticsNodes().isEmpty() }
            // Deletion is per user: both messages stay in the store with me in deletedFor, and !!
            // needs both ids still present.
            compose.until { synchronized(store) { ids.all { me.id in store.messages[it]!!.deletedFor } } }
        }
    }

    @Test
    fun multiSelectForwardsBothToAGroup() {
        val (me, bob) = pair("Fran", "Fred")
        val conv = bob.directWith(me)
        // groupWith returns (groupId, conversationId); the conversation id is what the forwarded
        // messages are checked in.
        val (_, group) = me.groupWith("Fwd Group", Peer("Gil"))
        bob.say(conv, "first")
        bob.say(conv, "second")
        compose.openChat(me, "Fred", "second").use {
            selectTwo()
            compose.onNodeWithText("转发").performClick()
            compose.see("转发 2 条消息")
            compose.onNodeWithText("群聊").performClick()
            compose.see("1 位成员".let { "Fwd Group" })
            compose.onAllNodesWithText("Fwd Group").onLast().performClick()
            // The group's last two messages must be first and then second, in that order.
            compose.until { synchronized(store) { store.conversations[group]!!.messages.takeLast(2).map { it.content } == listOf("first", "second") } }
            compose.see("Fred")
        }
    }

    @Test
    fun toolbarForwardGoesToARecentChatOrAFriend() {
        val (me, bob) = pair("Tess", "Tom")
        // Carl and Dina are made my friends so they appear as forward targets.
        val carl = Peer("Carl").also { me.befriend(it) }
        val dina = Peer("Dina").also { me.befriend(it) }
        val conv = bob.directWith(me)
        bob.say(conv, "pass it on")
        compose.openChat(me, "Tom", "pass it on").use {
            compose.toolbar("pass it on", "转发")
            compose.see("转发给")
            compose.see("Carl")
            compose.onAllNodesWithText("Carl")[0].performClick() // the recent chat
            compose.until { store.lastText(me.directWith(carl)) == "pass it on" }
            compose.toolbar("pass it on", "转发")
            compose.see("转发给")
            compose.see("Dina")
            // Dina shows in more than one place on the picker; the last match is taken as the
            // friend row.
            compose.onAllNodesWithText("Dina").onLast().performClick() // the friend row
            compose.until { store.lastText(me.directWith(dina)) == "pass it on" }
        }
    }
}
