/*
 * Walks one contact group through its life on the Contacts tab's 分组 page. It tries an empty name
 * that must create nothing, then creates the group, sets its members, renames it and deletes it.
 * After each step it checks the screen and then the store. inDialog and dialogField limit matches
 * to nodes under a dialog, since labels such as 确定 and 删除 also appear on the page behind. mine
 * reads the logged-in user's groups from the store for the assertions.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Contact groups (分组) on the Contacts tab: create, open, set members, rename, delete.
 * 320dp wide: Robolectric (issue 8460) never finishes laying out a Compose Dialog holding a text field on a wider screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w320dp-h891dp-xxhdpi")
class ContactsGroupingTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val store get() = TestServer.server.store
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun dialogField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    /**
     * Filtered by owner, so contact groups belonging to other peers in the shared store don't
     * count.
     */
    private fun mine(me: Peer) = store.contactGroups.values.filter { it.ownerId == me.id }

    @Test
    fun aContactGroupIsCreatedFilledRenamedAndDeleted() {
        val me = Peer("Sorter")
        val ann = Peer("Ann").apply { befriend(me) }
        // Bo is a second friend, so the picker offers two people and the group page can be shown
        // to leave Bo out.
        Peer("Bo").befriend(me)
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("通讯录")
            compose.onNodeWithText("通讯录").performClick()
            compose.waitForText("分组")
            compose.onNodeWithText("分组").performClick()
            compose.waitForText("2人")

            // An empty name creates nothing.
            compose.onNodeWithText("新建分组").performClick()
            // Confirms with the field left blank; waitForIdle is used instead of a text wait
            // because nothing new should appear, and then the store must hold no group for me.
            inDialog("确定").performClick()
            compose.waitForIdle()
            assertEquals(0, mine(me).size)

            compose.onNodeWithText("新建分组").performClick()
            dialogField().performTextInput("Work")
            inDialog("确定").performClick()
            compose.waitForText("Work")
            // A new group starts with no members.
            compose.onNodeWithText("0人").assertExists()

            // Open it and put Ann in it.
            compose.onNodeWithText("Work").performClick()
            compose.waitForText("分组里还没有好友")
            // More than one 管理成员 node is present on the empty group's page; the first is tapped.
            compose.onAllNodesWithText("管理成员")[0].performClick()
            compose.waitForText("已选 0 人")
            compose.onNodeWithText("Ann").performClick()
            compose.onNodeWithText("保存").performClick()
            compose.waitForText("共 1 人")
            compose.onNodeWithText("Ann").assertExists()
            // Bo was not picked, so no node on the group's page shows Bo.
            compose.onAllNodesWithText("Bo").assertCountEquals(0)
            // memberIds must hold exactly Ann's id.
            assertEquals(listOf(ann.id), mine(me).single().memberIds)
            compose.onNodeWithContentDescription("返回").performClick()

            // Back on the list, the group's count now reads 1人.
            compose.waitForText("1人")
            compose.onNodeWithContentDescription("更多").performClick()
            compose.waitForText("重命名")
            compose.onNodeWithText("重命名").performClick()
            // performTextReplacement replaces the current name instead of appending to it.
            dialogField().performTextReplacement("Team")
            inDialog("确定").performClick()
            compose.waitForText("Team")
            assertEquals("Team", mine(me).single().name)

            compose.onNodeWithContentDescription("更多").performClick()
            compose.waitForText("删除")
            compose.onNodeWithText("删除").performClick()
            // Confirms in the dialog; the menu's own 删除 item lies behind it.
            inDialog("删除").performClick()
            // Waits up to 10 s until no node shows Team, then the store must hold no group for me.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Team").fetchSemanticsNodes().isEmpty() }
            assertEquals(0, mine(me).size)

            // 我的好友 opens the whole friend list.
            compose.onNodeWithText("我的好友").performClick()
            compose.waitForText("全部好友")
            // Bo, who is in no group, is listed on the 全部好友 page.
            compose.onNodeWithText("Bo").assertExists()
        }
    }
}
