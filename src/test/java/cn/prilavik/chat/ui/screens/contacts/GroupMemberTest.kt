package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The member list (成员管理), member settings and the group blacklist. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so every row shows without scrolling (performScrollTo never ends on the standard test dispatcher),
// and a narrow one: Robolectric never finishes laying out a Dialog holding a text field on a wider screen.
@Config(application = TestApp::class, qualifiers = "w320dp-h2000dp-xxhdpi")
class GroupMemberTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun openSettingsOf(name: String) {
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.openMemberSettings()
    }

    @Test
    fun theOwnerListsMembersSetsANicknameMutesRemovesAndBlacklists() {
        val me = Peer("Owen"); val ann = Peer("Ann"); val bob = Peer("Bob"); val cat = Peer("Cat")
        listOf(ann, bob, cat).forEach { me.befriend(it) }
        val gid = me.createGroup("Club Member", ann, bob, cat)
        val g = store.groups[gid]!!
        compose.startAs(me) {
            compose.openGroupInfo("Club Member")
            compose.onNodeWithText("群成员").performClick()
            compose.waitForText("成员管理")
            compose.waitForText("群成员 (3)")
            compose.onNodeWithText("Ann").assertExists()
            compose.onNodeWithText("群主 (1)").assertExists()
            // Ann: a group nickname and ten minutes' mute.
            openSettingsOf("Ann")
            compose.waitForText("未设置群昵称")
            compose.onNode(hasSetTextAction()).performTextInput("Annie")
            compose.onNodeWithText("保存").performClick()
            compose.waitFor { g.members[ann.id]?.nickname == "Annie" }
            compose.onNodeWithText("10分钟").performClick()
            compose.waitFor { (g.members[ann.id]?.mutedUntil ?: 0) > store.now() }
            // (Leaving the page drops the typing focus before a dialog opens; a focused field under a
            // dialog never settles under Robolectric.)
            compose.back(); compose.back()
            // Then out of the group.
            openSettingsOf("Annie")
            compose.waitForText("移出本群")
            compose.onNodeWithText("移出本群").performScrollTo().performClick()
            compose.onNodeWithText("移出").performClick()
            compose.waitFor { !g.members.containsKey(ann.id) }
            assertTrue(g.blacklist.isEmpty())
            compose.back()
            // Bob: out and onto the blacklist.
            compose.waitForText("成员管理")
            openSettingsOf("Bob")
            compose.waitForText("拉黑并移出群聊")
            compose.onNodeWithText("拉黑并移出群聊").performScrollTo().performClick()
            compose.waitForText("拉黑原因（选填）")
            compose.onNodeWithText("拉黑").performClick()
            compose.waitFor { g.blacklist.containsKey(bob.id) && !g.members.containsKey(bob.id) }
            compose.back(); compose.back()
            // The blacklist page lists Bob and takes him off it.
            compose.waitForText("群聊信息")
            compose.onNodeWithText("群管理").performClick()
            compose.onNodeWithText("黑名单管理").performScrollTo().performClick()
            compose.waitForText("Bob")
            compose.onNodeWithText("移出黑名单").performClick()
            compose.onNodeWithText("移出").performClick()
            compose.waitFor { g.blacklist.isEmpty() }
            compose.waitForText("黑名单为空")
            // Leaving while the message shows would keep the next test from ever idling.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("已移出黑名单").fetchSemanticsNodes().isEmpty() }
        }
    }
}
