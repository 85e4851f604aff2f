/*
 * Exercises the Discover tab and the moments feed end to end. Each test first seeds moments,
 * comments and likes through the Peer API helpers, then logs in with launchOn and drives the
 * screens. The feed shows the same server store that the server helper reads under its lock, so
 * assertions check both the rendered text and the stored moment, comment, like and notice records.
 * Pictures are qrImage files handed back through pick, as a photo picker result would be.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Discover tab and the moments feed: posting, likes, comments and replies, deleting, the cover. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestApp::class, qualifiers = SCREEN)
class MomentsTest {
    @get:Rule val compose = appRule()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun theDiscoverTabOpensInviteAndMoments() {
        val me = Peer("Finder")
        val friend = Peer("Poster").also { it.befriend(me) }
        // Posted before launch, so the feed already holds it when first opened.
        friend.post("sunny day at the lake")
        compose.launchOn(me, "发现") {
            compose.waitForText("邀请好友")
            click("邀请好友")
            compose.waitForText("我的邀请码")
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("朋友圈")
            click("朋友圈")
            compose.waitForText("sunny day at the lake")
            compose.onNodeWithText("Poster").assertExists()
        }
    }

    @Test
    fun postingTextWithAPictureShowsItInTheFeed() {
        val me = Peer("Writer")
        compose.launchOn(me, "发现") { app ->
            click("朋友圈")
            // A user with no moments sees the empty-feed text first.
            compose.waitForText("还没有动态")
            compose.onNodeWithContentDescription("发表动态").performClick()
            compose.waitForText("这一刻的想法…")
            // The compose page has a single text field, so hasSetTextAction finds it without
            // ambiguity.
            compose.onNode(hasSetTextAction()).performTextInput("first post")
            compose.onNodeWithContentDescription("添加图片").performClick()
            app.pick(qrImage("just a picture"))
            // The chosen picture shows as a described thumbnail before posting.
            compose.waitForDesc("已选图片")
            click("发表")
            // The delete icon on the new moment is the sign that the post reached the feed.
            compose.waitForDesc("删除动态")
            // single fails unless exactly one moment in the store belongs to me.
            val posted = server { moments.values.single { it.userId == me.id } }
            assertEquals("first post", posted.text)
            assertEquals(1, posted.images.size)
        }
    }

    @Test
    fun likeCommentReplyAndDeleteOwnComment() {
        val me = Peer("Liker")
        val friend = Peer("Walker").also { it.befriend(me) }
        val moment = friend.post("a walk in the park")
        friend.comment(moment, "nice one")
        compose.launchOn(me, "发现") {
            click("朋友圈")
            compose.waitForText("a walk in the park")
            compose.onNodeWithContentDescription("点赞").performClick()
            // The like is checked in the store before the icon change, so an icon that flipped
            // without saving would fail the test.
            compose.waitUntil(10_000) { server { me.id in moments[moment]!!.likes } }
            compose.waitForDesc("取消点赞")

            compose.onNodeWithContentDescription("评论").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("looks great")
            click("发送")
            compose.waitForText("looks great")
            // substring is needed because the comment row holds the author's name along with the
            // text; tapping a friend's comment starts a reply to its author.
            compose.onNodeWithText("nice one", substring = true).performClick()
            compose.waitForText("回复 Walker")
            compose.onNode(hasSetTextAction()).performTextInput("thanks")
            click("发送")
            compose.waitForText("thanks")
            val mine = server { moments[moment]!!.comments.filter { it.userId == me.id }.associate { it.text to it.replyToUserId } }
            // A plain comment stores 0 as replyToUserId and a reply stores the author's id.
            // associate keys by text, so two comments with the same text would collapse into one
            // entry.
            assertEquals(mapOf("looks great" to 0L, "thanks" to friend.id), mine)

            // Tapping one's own comment asks to delete it instead of starting a reply.
            compose.onNodeWithText("looks great", substring = true).performClick()
            compose.waitForText("确定删除这条评论吗？")
            click("删除")
            compose.waitUntil(10_000) { server { moments[moment]!!.comments.none { it.text == "looks great" } } }
            // With substring, a count of zero means no row anywhere still holds the text.
            compose.onAllNodesWithText("looks great", substring = true).assertCountEquals(0)
        }
    }

    @Test
    fun deletingOwnMomentAndChangingTheCover() {
        val me = Peer("Owner")
        me.post("to be removed")
        compose.launchOn(me, "发现") { app ->
            click("朋友圈")
            compose.waitForText("to be removed")
            compose.onNodeWithContentDescription("删除动态").performClick()
            click("删除")
            compose.waitForText("还没有动态")
            // count rather than single, since zero moments is the expected result.
            assertEquals(0, server { moments.values.count { it.userId == me.id } })

            click("点击更换封面")
            app.pick(qrImage("cover"))
            compose.waitForText("封面已更新")
            assertTrue(server { users[me.id]!!.momentCover }.isNotBlank())
            // The upload ends with the message; leaving earlier keeps later tests from ever idling.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("封面已更新").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun likesAndCommentsOnMyMomentBadgeDiscoverAndListInNotifications() {
        val me = Peer("Star")
        val fan = Peer("Fan").also { it.befriend(me) }
        val moment = me.post("look at me")
        fan.like(moment)
        fan.comment(moment, "so cool")
        compose.launchOn(me, "发现") {
            // The Discover badge reads 2: one like plus one comment from the fan, both unread.
            compose.waitForText("2")
            click("朋友圈")
            compose.waitForText("look at me")
            compose.onNodeWithContentDescription("互动消息").performClick()
            compose.waitForText("赞了你的动态")
            compose.onNodeWithText("评论了你的动态").assertExists()
            compose.onNodeWithText("「so cool」").assertExists()
            // Opening the notices marks them read on the server. all is also true when no notice
            // exists, so this wait relies on the two rows checked above.
            compose.waitUntil(10_000) { server { momentNotices.filter { it.userId == me.id }.all { it.read } } }
            // Tapping one goes back to the feed; a new comment arrives live and badges the bell.
            click("评论了你的动态")
            compose.waitForText("look at me")
            // A comment made during the test must reach the open feed with no manual refresh.
            fan.comment(moment, "again")
            compose.waitForText("again")
            // Matching the description and the text 1 together ties the count to the bell, since
            // only the new comment is unread.
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("互动消息") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("邀请好友")
            // Back on Discover, the badge now reads 1 instead of 2.
            compose.onNodeWithText("1").assertExists()
        }
    }
}
