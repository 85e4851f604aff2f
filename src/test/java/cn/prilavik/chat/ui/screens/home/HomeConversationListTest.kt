/*
 * Sets up messages and pins on the test server before login, then launches MainActivity and checks
 * the home list against them: row order by pin and by latest message, unread badges, time labels
 * and draft previews. The first test moves the server store's clock back to date Bob's messages
 * and puts it back in finally. The second changes the server without telling the app and expects a
 * pull-down to fetch the change. Row order is read from the rows' top bounds.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import java.util.Calendar
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home tab's conversation list: order, unread counts, previews, times, drafts and pull to refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class HomeConversationListTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun top(text: String) = compose.onNodeWithText(text).getBoundsInRoot().top

    @Test
    fun pinnedComeFirstWithUnreadCountsLastMessagesTimesAndDrafts() {
        val me = Peer("Mia")
        val alice = Peer("Alice").also { it.befriend(me) }
        val bob = Peer("Bob").also { it.befriend(me) }
        val store = TestServer.server.store
        // Bob's two messages were sent yesterday at 09:05, Alice's one later; Bob's chat is pinned.
        val yesterday = Calendar.getInstance().apply {
            // Seconds and milliseconds keep today's values, and the label checked below shows only
            // hours and minutes.
            add(Calendar.DAY_OF_YEAR, -1); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 5)
        }.timeInMillis
        val clock = store.clock
        try {
            // Every message stored while this clock is set gets yesterday's time, and the finally
            // restores the real clock even if sending fails, so later messages and tests are not
            // dated back.
            store.clock = { yesterday }
            bob.say(me, "first from bob")
            bob.say(me, "second from bob")
        } finally {
            store.clock = clock
        }
        // Pinned before login, so the app's first fetch already carries the pin.
        me.pinElsewhere(me.conversationWith(bob))
        // Sent at the real time, so Alice's chat is the newer one and would stand first without
        // Bob's pin.
        alice.say(me, "hello from alice")
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("hello from alice")
            compose.waitForText("second from bob")
            compose.onNodeWithText("昨天 09:05").assertExists()
            // Unread: Bob's two plus the "now friends" line, Alice's one plus hers.
            compose.onNodeWithText("3").assertExists()
            compose.onNodeWithText("2").assertExists()
            assertTrue("the pinned chat comes first", top("Bob") < top("Alice"))

            // A draft left in Alice's chat shows in her row instead of the last message.
            compose.onNodeWithText("Alice").performClick()
            // Waits for a text field, which means the chat screen's input has appeared.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("see you at noon")
            // Leaving the chat is what stores the draft, and the home row then shows it with its
            // prefix.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("[草稿] see you at noon")
        }
    }

    @Test
    fun pullingDownRefetchesTheListAndTheAnnouncement() {
        val me = Peer("Pia")
        val alice = Peer("Alva").also { it.befriend(me) }
        val bob = Peer("Bert").also { it.befriend(me) }
        alice.say(me, "older")
        bob.say(me, "newer")
        me.logInApp()
        val config = TestServer.server.store.config
        val announcement = config.announcement
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("older")
            // Unpinned, the row with the newer message comes first.
            assertTrue(top("Bert") < top("Alva"))
            // Changed on the server with no live event: another device pins Alva's chat, a new announcement goes up.
            me.pinElsewhere(me.conversationWith(alice))
            // Restored in finally, since the store's config is shared by the tests that follow.
            config.announcement = "今晚 22:00 停机维护"
            try {
                // Drags down 900 px from the middle of a row over 400 ms, a pull started from
                // inside the list.
                compose.onNodeWithText("newer").performTouchInput { swipe(center, center.copy(y = center.y + 900f), 400) }
                compose.waitForText("今晚 22:00 停机维护")
                // Alva can rise above Bert only if the refetched list carries the pin.
                compose.waitUntil(10_000) { top("Alva") < top("Bert") }
            } finally {
                config.announcement = announcement
            }
        }
    }
}
