/*
 * Walks the privacy pages from the Me tab and checks each change in the test server's user record
 * from store.users. That user object is taken once and its fields are polled inside until, so the
 * checks rely on the store updating that same object. Blocks and favourites are set up through the
 * Peer's api before launch. Removals go through a confirm dialog that reuses the button's text, so
 * the same text is tapped twice. The last test fills more than one favourites page and scrolls to
 * reach the older one.
 */
package cn.prilavik.chat.ui.screens.me

import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import cn.prilavik.chat.ui.screens.chat.holdingAnswers
import cn.prilavik.chat.ui.screens.contacts.switchOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Privacy and permissions: system permissions, the ways to add me as a friend, the blacklist, favourites. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = PHONE)
class PrivacyTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun permissionsAndFriendAddSettingsAQuestionNeedsAnAnswer() {
        val me = Peer("Priv")
        compose.onMeTab(me) { scenario ->
            compose.tap("权限与隐私")
            compose.tap("系统权限")
            compose.tap("去系统设置")
            // The button starts the system's app details settings screen.
            scenario.onActivity { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(it).nextStartedActivity.action) }
            compose.tapDesc("返回")
            compose.tap("加我为好友的方式")
            compose.tap("需要验证信息")
            // Picks the verify mode and turns off being added from group chats.
            compose.tap("群聊")
            val u = store.users[me.id]!!
            // Both saves must reach the server: mode "verify" and channelGroup false.
            compose.until { u.friendAddMode == "verify" && !u.channelGroup }
            compose.tap("需要正确回答问题")
            compose.type("我的生日是？", "输入验证问题")
            compose.tap("确定")
            // Confirming the question leads straight to asking for its answer.
            compose.waitForText("请设置验证答案")
            compose.type("0101", "设置验证答案")
            compose.tap("确定")
            // The question mode is saved together with its answer, after both dialogs.
            compose.until { u.friendAddMode == "question" && u.friendAnswer == "0101" }
            assertEquals("我的生日是？", u.friendQuestion)
        }
    }

    @Test
    fun blockingRequestsOnlineStatusAndMomentVisibilityAreSavedAndShownAgain() {
        val me = Peer("Shy")
        compose.onMeTab(me) {
            compose.tap("权限与隐私")
            compose.tap("加我为好友的方式")
            val u = store.users[me.id]!!
            compose.tap("禁止加我为好友")
            compose.until { u.blockFriendRequests }
            compose.tap("展示在线状态")
            // The switch starts on, so one tap turns it off.
            compose.until { !u.showOnlineStatus }
            compose.tap("仅好友")
            compose.until { u.momentVisibility == "friends" }
            // Reopened, the page shows what the server holds.
            compose.tapDesc("返回")
            compose.tap("加我为好友的方式")
            // This line shows once friend requests are blocked.
            compose.waitForText("已关闭全部好友申请入口")
            compose.switchOf("禁止加我为好友").assertIsOn()
            compose.switchOf("展示在线状态").assertIsOff()
        }
    }

    @Test
    fun unblockSomeoneFromTheBlacklist() {
        val me = Peer("Blo")
        val pest = Peer("Pest")
        // Blocked through the api before launch, so the blacklist loads with Pest in it.
        runBlocking { me.api.callUnit { me.api.service.blockUser(pest.id) } }
        compose.onMeTab(me) {
            compose.tap("权限与隐私")
            compose.tap("黑名单管理")
            compose.waitForText("Pest")
            compose.tap("解除")
            // The first tap hits the row's button and the second the confirm dialog's, which tap
            // picks as the last clickable match.
            compose.tap("解除")
            compose.waitForText("黑名单为空")
            assertTrue(store.users[me.id]!!.blocked.isEmpty())
        }
    }

    @Test
    fun aFavouriteOpensItsDetailAndIsRemovedThere() {
        val me = Peer("Fav")
        val friend = Peer("Fred").also { it.befriend(me) }
        // In this package say returns the message id, which favoriteMessage takes.
        val msg = friend.say(me, "remember the milk")
        runBlocking { me.api.callUnit { me.api.service.favoriteMessage(msg) } }
        compose.onMeTab(me) {
            compose.tap("我的收藏")
            compose.tap("remember the milk")
            compose.waitForText("收藏详情")
            compose.tap("取消收藏")
            // Again, first the detail's button, then the dialog's confirm.
            compose.tap("取消收藏")
            compose.waitForText("还没有收藏")
            assertFalse(store.favorites.any { it.userId == me.id })
        }
    }

    @Test
    fun scrollingToTheEndOfTheFavouritesLoadsTheOlderPage() {
        val me = Peer("Hoard")
        val friend = Peer("Hoardy").also { it.befriend(me) }
        // 35 favourites, a full page of 30 plus five older ones.
        for (n in 1..35) {
            val msg = friend.say(me, "note $n")
            runBlocking { me.api.callUnit { me.api.service.favoriteMessage(msg) } }
        }
        compose.onMeTab(me) {
            compose.tap("我的收藏")
            // The newest favourite comes first.
            compose.waitForText("note 35")
            // A page holds 30: notes 35 to 6 come first, and reaching the end loads the rest. The server holds its
            // answer until the list has settled, so the page comes after the screen has recomposed.
            val list = compose.onNode(hasScrollAction())
            holdingAnswers { list.performScrollToNode(hasText("note 6")) }
            // Scrolling to note 1 throws while it is not in the list, so it is retried until the
            // older page has loaded.
            compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("note 1")) }.isSuccess }
        }
    }
}
