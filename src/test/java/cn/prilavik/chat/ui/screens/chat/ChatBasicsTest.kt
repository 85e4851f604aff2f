/*
 * Covers the core chat screen: sending and receiving, the read receipt, paging older history, the
 * new-message pill, drafts, replies and @mentions in a group. Each test seeds messages through
 * peers, opens the chat with openChat, which waits for a given text, and then acts through the UI.
 * Results are checked either on screen with see, or in the store with until and lastText or
 * lastMessage.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Opening a chat, sending, receiving, paging, unread pill, drafts, replies and @mentions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatBasicsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun openSendReceiveLiveWithReadReceipt() {
        val (me, bob) = pair("Amy", "Bob")
        val conv = bob.directWith(me)
        bob.say(conv, "hello from bob")
        compose.openChat(me, "Bob", "hello from bob").use {
            // My sent message is labelled unread until the other side reads it.
            compose.typeAndSend("hi bob")
            compose.until { store.lastText(conv) == "hi bob" }
            compose.see("未读")
            // Bob's read reaches the app live and turns the label into the read receipt.
            bob.read(conv)
            compose.see("已读")
            // Arrives while the chat is open, so it must appear without reopening.
            bob.say(conv, "live one")
            compose.see("live one")
        }
    }

    @Test
    fun olderHistoryLoadsWhenScrollingUp() {
        val (me, bob) = pair("Pia", "Pat")
        val conv = bob.directWith(me)
        (1..35).forEach { bob.say(conv, "m%02d".format(it)) }
        // Marks all 35 messages read before opening, so only scrolling brings older pages in.
        me.read(conv)
        compose.openChat(me, "Pat", "m35").use {
            // Each page loads over the network: swipe until the first message shows.
            compose.waitUntil(30_000) {
                // Each poll swipes down (scrolling toward older messages) only while m01 is not
                // yet displayed, which triggers the next page. The 30 seconds leave room for
                // several page loads.
                runCatching { compose.onNodeWithText("m01").assertIsDisplayed() }.isSuccess.also { done ->
                    if (!done) compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
                }
            }
            // Once m01 is reached, the list must show its end-of-history marker.
            compose.onNodeWithText("没有更多消息了").assertExists()
        }
    }

    @Test
    fun theUnreadPillJumpsToTheFirstUnread() {
        val (me, bob) = pair("Uma", "Ugo")
        val conv = bob.directWith(me)
        (1..20).forEach { bob.say(conv, "u%02d".format(it)) }
        compose.openChat(me, "Ugo", "u20").use {
            compose.see("21 条新消息") // with the "now friends" notice
            // Tapping the pill scrolls to the first unread message, which is the notice above u01.
            compose.onNodeWithText("21 条新消息").performClick()
            // The pill disappears once the jump is done.
            compose.until { compose.onAllNodes(hasText("条新消息", substring = true)).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("u01").assertIsDisplayed()
            // Scrolled up, two messages arriving together count as two.
            bob.say(conv, "u21")
            bob.say(conv, "u22")
            Thread.sleep(300) // both reach the app's socket before its main looper turns again
            // Two arrivals while scrolled up must add up to 2, not show 1.
            compose.see("2 条新消息")
        }
    }

    @Test
    fun aDraftIsKeptWhenLeavingTheChat() {
        val (me, bob) = pair("Dee", "Dan")
        val conv = bob.directWith(me)
        bob.say(conv, "say something")
        compose.openChat(me, "Dan", "say something").use {
            // Typed but not sent, so the text is only a draft.
            compose.type("half written")
            compose.onNodeWithContentDescription("返回").performClick()
            compose.see("half written") // the home row shows the draft
            compose.onNodeWithText("Dan").performClick()
            compose.see("say something")
            compose.see("half written")
            // The restored draft fills the input, so the send button shows.
            compose.onNodeWithText("发送").assertExists()
        }
    }

    @Test
    fun replyQuotesTheMessageAndTappingAQuoteJumpsToIt() {
        val (me, bob) = pair("Rae", "Rob")
        val conv = bob.directWith(me)
        // Its id is kept for Bob's later reply, which quotes it from 21 messages up.
        val original = bob.say(conv, "the original")
        (1..20).forEach { bob.say(conv, "filler $it") }
        val last = bob.say(conv, "question?")
        compose.openChat(me, "Rob", "question?").use {
            compose.toolbar("question?", "回复")
            // The reply bar's cancel button proves that reply mode is on.
            compose.onNodeWithContentDescription("取消回复").assertExists()
            compose.typeAndSend("answer!")
            compose.until { store.lastText(conv) == "answer!" }
            // The sent message's replyTo map must carry the id of the message that was quoted.
            assertEquals(last, store.lastMessage(conv)!!.replyTo!!["messageId"])
            bob.say(conv, "about that", replyTo = original)
            // The quote renders as the sender's name plus the quoted text.
            compose.see("Rob：the original")
            compose.onNodeWithText("Rob：the original").performClick()
            // The original is far above, so finding it displayed proves that the quote jumped to
            // it.
            compose.until { runCatching { compose.onNodeWithText("the original").assertIsDisplayed() }.isSuccess }
        }
    }

    @Test
    fun typingAtInAGroupPicksAMemberToMention() {
        val me = Peer("Gus")
        // groupWith returns the group id and its conversation id; only the conversation is needed
        // here.
        val (_, conv) = me.groupWith("Mention Club", Peer("Mia"), Peer("Moe"))
        // The chat opens on the creation notice, the only message in the group.
        compose.openChat(me, "Mention Club", "创建了群聊").use {
            compose.type("@")
            compose.see("选择提醒的人")
            compose.seeExact("Mia") // the group's notice names her too
            compose.onNodeWithText("Mia").performClick()
            compose.type("hello")
            compose.onNodeWithText("发送").performClick()
            // The picked member is inserted as "@Mia " ahead of the typed text.
            compose.until { store.lastText(conv) == "@Mia hello" }
        }
    }
}
