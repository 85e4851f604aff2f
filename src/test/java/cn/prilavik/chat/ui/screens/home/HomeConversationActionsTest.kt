/*
 * Drives the home list through MainActivity with Peers set up on the test server, and checks both
 * what the list shows and what the server records for the logged-in Peer through serverState. Each
 * step changes one conversation with a gesture and then waits, up to 10 s, for the server flag and
 * the matching change on screen. The first test works through the long-press dialog's entries, the
 * second through the row's swipe actions and the "+" menu.
 */
package cn.prilavik.chat.ui.screens.home

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pin, mute and delete from a row's long press and its swipe, and "mark all read" from the "+" menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class HomeConversationActionsTest {
    /**
     * An empty rule, because ActivityScenario starts the activity and the rule only finds nodes
     * and waits.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A smaller top means the row is drawn higher, so comparing two names' tops gives their order
     * in the list.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getBoundsInRoot().top
    /**
     * Matches only text inside a dialog, so words that also stand in a row or a swipe action, such
     * as "删除", hit the dialog's node.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun theLongPressPinsMutesAndDeletes() {
        val me = Peer("Lena")
        val alice = Peer("Ada").also { it.befriend(me) }
        val bob = Peer("Ben").also { it.befriend(me) }
        // Ada's conversation id, asked from Lena's side, since serverState reads Lena's membership
        // in it.
        val chat = alice.say(me, "from ada").let { me.conversationWith(alice) }
        // Ben's message is sent after Ada's, so Ada's row rises above Ben's only once it is
        // pinned.
        bob.say(me, "from ben")
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("from ada")
            longPress("Ada")
            inDialog("置顶会话").performClick()
            compose.waitUntil(10_000) { me.serverState(chat).pinned && top("Ada") < top("Ben") }

            longPress("Ada")
            inDialog("消息免打扰").performClick()
            compose.waitUntil(10_000) { me.serverState(chat).muted }
            compose.waitUntil(10_000) {
                // Searching the unmerged tree reaches the icon's own node rather than the row it
                // is merged into.
                compose.onAllNodesWithContentDescription("已免打扰", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }

            longPress("Ada")
            inDialog("删除会话").performClick()
            // The first click picks the entry and the second confirms it.
            inDialog("删除").performClick()
            // Deleting hides the conversation for Lena on the server rather than removing it.
            compose.waitUntil(10_000) { me.serverState(chat).hidden }
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("from ada")).fetchSemanticsNodes().isEmpty() }
            // Only the deleted row goes, and Ben's stays.
            compose.onNodeWithText("from ben").assertExists()
        }
    }

    @Test
    fun theSwipeActionsAndMarkAllRead() {
        val me = Peer("Sami")
        val alice = Peer("Sue").also { it.befriend(me) }
        val chat = alice.say(me, "unread one")
        alice.say(me, "unread two")
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("unread two")
            // The two messages plus the befriending line make 3 unread, as in the list test.
            compose.onNodeWithText("3").assertExists()
            // "+" → 全部已读 → confirm: the badge goes and the server holds everything read.
            compose.onNodeWithContentDescription("更多功能").performClick()
            compose.onNodeWithText("全部已读").performClick()
            inDialog("确定").performClick()
            compose.waitForText("已全部标记为已读")
            compose.waitUntil(10_000) { me.serverState(chat).lastRead > 0 }
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("3")).fetchSemanticsNodes().isEmpty() }

            // The row is swiped again before each action.
            compose.onNodeWithText("Sue").performTouchInput { swipeLeft() }
            compose.onNodeWithText("免打扰").performClick()
            compose.waitUntil(10_000) { me.serverState(chat).muted }
            compose.onNodeWithText("Sue").performTouchInput { swipeLeft() }
            compose.onNodeWithText("置顶").performClick()
            compose.waitUntil(10_000) { me.serverState(chat).pinned }
            compose.onNodeWithText("Sue").performTouchInput { swipeLeft() }
            compose.onNodeWithText("删除").performClick()
            inDialog("删除").performClick()
            // With its only conversation deleted, the list falls back to its empty state.
            compose.waitForText("暂无会话")
            check(me.serverState(chat).hidden)
        }
    }
}
