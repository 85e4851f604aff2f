/*
 * Checks the system notifications list against the test server's notice store. Notices are put
 * straight into the store, the app logs in and opens the list from the home screen's bell, and the
 * server's set of unread titles is polled to see what the app marked read. One test covers paging
 * through 55 notices and the read marking of the first page. The other covers a notice arriving
 * live, opening one in full, and clearing the rest with 全部已读.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import cn.prilavik.chat.ui.screens.home.idleUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The system notifications list, opened from the home tab's bell. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class NotificationsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val store = TestServer.server.store

    /**
     * Titles still unread for [userId], read while holding the store's lock; as a set, so repeated
     * titles collapse into one.
     */
    private fun unreadOnServer(userId: Long) =
        synchronized(store) { store.notices.filter { it.userId == userId && !it.read }.map { it.title }.toSet() }

    /**
     * Logs in within an already launched activity, waits for the home screen and taps the bell.
     */
    private fun openFromHome(me: Peer) {
        me.logInApp()
        compose.waitForText("橘子聊")
        compose.onNodeWithContentDescription("系统通知").performClick()
    }

    @Test
    fun openingMarksTheLoadedPageReadAndScrollingLoadsTheNext() {
        val me = Peer("Paige")
        // Zero-padded from 01 to 55, so no title is contained in another: "系统消息 05" never matches
        // inside "系统消息 55".
        val titles = (1..55).map { "系统消息 %02d".format(it) }
        titles.forEach { store.sendSystemNotice(me.id, it, "正文 $it") }
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromHome(me)
            compose.waitForText("系统消息 55")
            // A page holds 50: the newest 50 turn read on opening; the 5 older ones and the welcome notice wait.
            idleUntil { unreadOnServer(me.id) == titles.take(5).toSet() + "欢迎加入橘子聊" }
            // The list is picked as the one scrollable node.
            val list = compose.onNode(hasScrollAction())
            // 06 is the oldest of the first 50 (55 down to 06), so scrolling to it reaches the end
            // of the loaded page.
            list.performScrollToNode(hasText("系统消息 06"))
            // Retried until the next page is in, since scrolling to a node the list does not hold
            // yet throws.
            compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("欢迎加入橘子聊")) }.isSuccess }
            // 01, the oldest of all, must be on the second page as well.
            list.performScrollToNode(hasText("系统消息 01"))
        }
    }

    @Test
    fun aNewNoticeArrivesUnreadOpensInFullAndReadAllClearsIt() {
        val me = Peer("Rita")
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromHome(me)
            compose.waitForText("欢迎加入橘子聊")
            // The welcome notice is the only one and is read once the list opens, so 全部已读 must not
            // show.
            idleUntil { unreadOnServer(me.id).isEmpty() }
            compose.onNodeWithText("全部已读").assertDoesNotExist()

            store.sendSystemNotice(me.id, "维护通知", "今晚 23:00 至 23:30 暂停服务，请提前保存聊天记录。")
            store.sendSystemNotice(me.id, "活动通知", "签到送橘子币")
            compose.waitForText("签到送橘子币")
            // Opening 维护通知 in full and dismissing it must mark only that notice read, leaving 活动通知
            // unread.
            compose.onNodeWithText("维护通知").performClick()
            compose.waitForText("知道了")
            compose.onNodeWithText("知道了").performClick()
            idleUntil { unreadOnServer(me.id) == setOf("活动通知") }

            compose.onNodeWithText("全部已读").performClick()
            idleUntil { unreadOnServer(me.id).isEmpty() }
            // The button must leave once nothing is unread.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("全部已读")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
