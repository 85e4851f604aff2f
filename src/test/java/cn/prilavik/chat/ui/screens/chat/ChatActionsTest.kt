/*
 * Exercises the long-press toolbar on a message (copy, favourite, report, recall, delete, pin) and
 * search within a chat. Each test pairs two peers with pair, seeds a direct conversation, opens it
 * as one of them with openChat, acts through the UI, and then waits with until for the matching
 * record in the store. Store reads are locked because the server thread writes to the same
 * collections.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The long-press toolbar on a message, and searching the chat. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatActionsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits until no node anywhere carries this text, which is how these tests check that a dialog
     * or bar has closed.
     */
    private fun gone(text: String) = compose.until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun copyFavouriteAndReportAPeersMessage() {
        val (me, bob) = pair("Cora", "Cole")
        val conv = bob.directWith(me)
        val id = bob.say(conv, "copy me")
        compose.openChat(me, "Cole", "copy me").use {
            compose.toolbar("copy me", "复制")
            compose.see("已复制")
            // Reads the system clipboard to prove the copy reached it, beyond the toast.
            val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
            assertEquals("copy me", clip.primaryClip!!.getItemAt(0).text.toString())
            compose.toolbar("copy me", "收藏")
            // Favouriting is asynchronous, so this polls until the store holds a favourite linking
            // me to this message.
            compose.until { synchronized(store) { store.favorites.any { it.userId == me.id && it.messageId == id } } }
            compose.toolbar("copy me", "举报")
            compose.see("举报消息")
            compose.onNodeWithText("诈骗").performClick()
            compose.onNodeWithText("提交").performClick()
            // The report must name this message as its target and carry the reason that was
            // tapped.
            compose.until { synchronized(store) { store.reports.any { it.reporterId == me.id && it.targetId == id && it.reason == "诈骗" } } }
        }
    }

    @Test
    fun recallIsOfferedOnlyWithinTwoMinutes() {
        val (me, bob) = pair("Rita", "Ron")
        val conv = me.directWith(bob)
        // The clock is swapped for one that runs 3 minutes behind, so "too old" is stamped past
        // the 2-minute recall window. Restoring it makes the next message fresh.
        val real = store.clock
        store.clock = { real() - 3 * 60_000 }
        me.say(conv, "too old")
        store.clock = real
        val fresh = me.say(conv, "take it back")
        compose.openChat(me, "Ron", "take it back").use {
            // The toolbar opens (multi-select is offered), but recall must be missing for the old
            // message.
            compose.longPress("too old")
            compose.see("多选")
            assertTrue(compose.onAllNodes(hasText("撤回")).fetchSemanticsNodes().isEmpty())
            // Entering multi-select and cancelling closes the toolbar before the next long press.
            compose.onNodeWithText("多选").performClick()
            compose.onNodeWithText("取消").performClick()
            compose.toolbar("take it back", "撤回")
            compose.see("你撤回了一条消息")
            // The UI notice alone is not enough; the store's message must be flagged recalled.
            compose.until { synchronized(store) { store.messages[fresh]!!.recalled } }
        }
    }

    @Test
    fun deleteRemovesTheMessageForMeAfterConfirming() {
        val (me, bob) = pair("Dora", "Drew")
        val conv = bob.directWith(me)
        val id = bob.say(conv, "delete me")
        compose.openChat(me, "Drew", "delete me").use {
            compose.toolbar("delete me", "删除")
            compose.see("删除消息")
            // An exact-text match hits the confirm button, not the dialog title "删除消息".
            compose.onNodeWithText("删除").performClick()
            gone("delete me")
            // Deletion is only for me: the message stays in the store with my id in deletedFor.
            compose.until { synchronized(store) { me.id in store.messages[id]!!.deletedFor } }
        }
    }

    @Test
    fun pinShowsThePinnedBarAndUnpinRemovesIt() {
        val (me, bob) = pair("Pina", "Piet")
        val conv = bob.directWith(me)
        val id = bob.say(conv, "pin this")
        compose.openChat(me, "Piet", "pin this").use {
            compose.toolbar("pin this", "置顶")
            compose.see("置顶消息")
            compose.see("Piet：pin this")
            // Pinning stores exactly this message's id in the conversation's pins.
            assertEquals(listOf(id), synchronized(store) { store.conversations[conv]!!.pins.toList() })
            compose.toolbar("pin this", "取消置顶")
            gone("置顶消息")
            compose.until { synchronized(store) { store.conversations[conv]!!.pins.isEmpty() } }
        }
    }

    @Test
    fun searchingTheChatJumpsToTheHit() {
        val (me, bob) = pair("Sue", "Sam")
        val conv = bob.directWith(me)
        bob.say(conv, "the needle is here")
        (1..20).forEach { bob.say(conv, "hay $it") }
        // The chat opens at "hay 20", and the needle message sits 20 messages above it, out of
        // view.
        compose.openChat(me, "Sam", "hay 20").use {
            compose.onNodeWithContentDescription("聊天信息").performClick()
            compose.see("搜索聊天记录")
            compose.onNodeWithText("搜索聊天记录").performClick()
            compose.see("输入关键词")
            compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("needle")
            compose.see("找到 1 条相关聊天记录")
            // The second node containing "needle" is taken, which is the hit row.
            compose.onAllNodesWithText("needle", substring = true)[1].performClick()
            gone("找到 1 条相关聊天记录")
            // The message had scrolled out of view, so finding it displayed proves that the chat
            // jumped to it.
            compose.until { runCatching { compose.onNodeWithText("the needle is here").assertIsDisplayed() }.isSuccess }
        }
    }
}
