package cn.prilavik.chat.ui.screens.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import cn.prilavik.chat.ui.screens.discover.appRule
import cn.prilavik.chat.ui.screens.discover.launchOn
import cn.prilavik.chat.ui.screens.discover.say
import cn.prilavik.chat.ui.screens.discover.server
import cn.prilavik.chat.ui.screens.discover.waitForDesc
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The info page of a direct chat: pin, mute, search, report, block, clear. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that all the page's rows show without scrolling (performScrollTo's scroll action would
// wait for a tick the standard test dispatcher gives only with frames, and a tap just after a drag is lost).
@Config(application = TestApp::class, qualifiers = "w320dp-h1100dp-xxhdpi")
class DirectInfoTest {
    @get:Rule val compose = appRule()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openInfo() {
        compose.waitForDesc("聊天信息")
        compose.onNodeWithContentDescription("聊天信息").performClick()
        compose.waitForText("置顶聊天")
    }

    @Test
    fun pinMuteSearchReportBlockAndClearTheChat() {
        val me = Peer("Host")
        val peer = Peer("Chatty").also { it.befriend(me) }
        peer.say(me, "the secret word is mango")
        compose.launchOn(me, "首页") {
            compose.waitForText("Chatty")
            compose.onNodeWithText("Chatty").performClick()
            openInfo()
            val conv = server { directConversation(me.id, peer.id, create = false)!! }
            // One request at a time: the second switch waits for the first to land.
            click("置顶聊天")
            compose.waitUntil(10_000) { server { conv.members[me.id]!!.pinned } }
            click("消息免打扰")
            compose.waitUntil(10_000) { server { conv.members[me.id]!!.muted } }

            click("搜索聊天记录")
            compose.waitForText("查找聊天记录")
            compose.onNode(hasSetTextAction()).performTextInput("mango")
            compose.waitForText("the secret word is mango")
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("举报用户")
            click("举报用户")
            click("诈骗")
            click("提交")
            compose.waitForText("已提交，我们会尽快处理")
            assertEquals("诈骗", server { reports.single { it.reporterId == me.id && it.targetId == peer.id }.reason })

            click("加入黑名单")
            click("拉黑")
            compose.waitUntil(10_000) { server { peer.id in users[me.id]!!.blocked } }
            openInfo()
            compose.waitForText("解除黑名单")

            click("删除聊天记录")
            click("删除")
            compose.waitUntil(10_000) { server { conv.members[me.id]!!.hidden } }
            compose.waitForText("首页")
        }
    }
}
