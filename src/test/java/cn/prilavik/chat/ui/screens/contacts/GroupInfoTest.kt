package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.data.api.UpdateGroupReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import cn.prilavik.chat.ui.screens.discover.pick
import cn.prilavik.chat.ui.screens.discover.qrImage

// Helpers shared by the Group*Test classes of this package.

internal val store get() = TestServer.server.store

/** Makes a group owned by this account, with [members] (its friends) in it; returns its id. */
internal fun Peer.createGroup(name: String, vararg members: Peer): Long = runBlocking {
    api.call { api.service.createGroup(CreateGroupReq(name, members.map { it.id })) }.group!!.id
}

internal fun Peer.updateGroup(groupId: Long, req: UpdateGroupReq) {
    runBlocking { api.call { api.service.updateGroup(groupId, req) } }
}

/** Logs the app in as [me], starts it and runs [block] on the home screen. */
internal fun ComposeTestRule.startAs(me: Peer, block: () -> Unit) {
    me.logInApp()
    ActivityScenario.launch(MainActivity::class.java).use {
        waitForText("通讯录")
        block()
    }
}

/** From the home list: opens the group chat named [name], then its info page. */
internal fun ComposeTestRule.openGroupInfo(name: String) {
    waitForText(name)
    onAllNodesWithText(name)[0].performClick()
    waitUntil(10_000) { onAllNodes(hasContentDescription("聊天信息")).fetchSemanticsNodes().isNotEmpty() }
    // Let the chat finish loading its messages before going on.
    waitForText("创建了群聊")
    onNodeWithContentDescription("聊天信息").performClick()
    waitForText("群聊信息")
}

/** The page's back arrow, or the system back where the page shows none (an error page). */
internal fun ComposeTestRule.back() {
    if (onAllNodes(hasContentDescription("返回")).fetchSemanticsNodes().size == 1) onNodeWithContentDescription("返回").performClick()
    else androidx.test.espresso.Espresso.pressBack()
    waitForIdle()
}

/** The text field that shows [placeholder] while empty. */
internal fun ComposeTestRule.fieldWith(placeholder: String): SemanticsNodeInteraction =
    onNode(hasSetTextAction() and (hasAnyDescendant(hasText(placeholder)) or hasAnySibling(hasText(placeholder))), useUnmergedTree = true)

/** The switch in the row titled [title]. */
internal fun ComposeTestRule.switchOf(title: String): SemanticsNodeInteraction {
    val row = onNodeWithText(title).fetchSemanticsNode().boundsInRoot
    val id = onAllNodes(isToggleable()).fetchSemanticsNodes()
        .single { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top }.id
    return onNode(SemanticsMatcher("node $id") { it.id == id })
}


/** On a member's profile opened from a group, the 群成员设置 button. */
internal fun ComposeTestRule.openMemberSettings() {
    waitUntil(10_000) { onAllNodes(hasContentDescription("群成员设置")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("群成员设置").performClick()
    waitForText("群成员设置")
}

internal fun ComposeTestRule.dumpTexts() {
    val texts = onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString() }
    println("DUMP: $texts")
}

/** Waits up to 10 s for [what] (usually the server's state); on a time-out, prints the screen's texts. */
internal fun ComposeTestRule.waitFor(what: () -> Boolean) {
    try {
        waitUntil(10_000) { what() }
    } catch (e: Throwable) {
        val texts = onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString() }
        println("Condition not met; the screen shows: $texts")
        throw e
    }
}

/** Group info (群聊信息), as a member and as the owner. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class GroupInfoTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun aMemberSeesMembersAndNoticeSetsChatOptionsAndNicknameAndLeaves() {
        val owner = Peer("Olga"); val me = Peer("Mia"); val ann = Peer("Ann")
        owner.befriend(me); owner.befriend(ann)
        val gid = owner.createGroup("Hikers", me, ann)
        owner.updateGroup(gid, UpdateGroupReq(notice = "Bring water"))
        val g = store.groups[gid]!!
        compose.startAs(me) {
            compose.openGroupInfo("Hikers")
            compose.waitForText("共 3 人")
            compose.onNodeWithText("Olga").assertExists()
            compose.onNodeWithText("Ann").assertExists()
            // Pin and mute reach the server; search opens the chat search.
            compose.switchOf("置顶聊天").performClick()
            compose.waitFor { store.conversations[g.convId]!!.members[me.id]!!.pinned }
            compose.switchOf("消息免打扰").performClick()
            compose.waitFor { store.conversations[g.convId]!!.members[me.id]!!.muted }
            compose.onNodeWithText("查找聊天记录").performClick()
            compose.waitForText("输入关键词")
            compose.back()
            // A member reads the notice but may not edit it.
            compose.waitForText("Bring water")
            compose.onNodeWithText("Bring water").performClick()
            compose.waitForText("群公告")
            compose.waitForText("Bring water")
            compose.onNodeWithContentDescription("编辑").assertDoesNotExist()
            compose.back()
            // My group nickname, from my own cell in the grid.
            compose.waitForText("Mia")
            compose.onNodeWithText("Mia").performClick()
            compose.openMemberSettings()
            compose.waitForText("未设置群昵称")
            compose.onNode(hasSetTextAction()).performTextInput("Mimi")
            compose.onNodeWithText("保存").performClick()
            compose.waitFor { g.members[me.id]?.nickname == "Mimi" }
            compose.back(); compose.back()
            compose.waitForText("群聊信息")
            // Leaving asks first, then takes me out of the group.
            compose.onNodeWithText("退出群聊").performClick()
            compose.onNodeWithText("退出").performClick()
            compose.waitFor { !g.members.containsKey(me.id) }
            compose.waitForText("通讯录")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theOwnerWritesTheNoticeWithAPicture() {
        val me = Peer("Nora"); val ann = Peer("Ann")
        me.befriend(ann)
        val g = store.groups[me.createGroup("Notice Club", ann)]!!
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            compose.openGroupInfo("Notice Club")
            compose.onNodeWithText("未设置，点击编辑").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("编辑")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("编辑").performClick()
            compose.waitForText("编辑群公告")
            compose.onNode(hasSetTextAction()).performTextInput("Meet at nine")
            compose.onNodeWithText("添加图片", substring = true).performClick()
            app.pick(qrImage("notice picture"))
            compose.waitForText("添加图片（1/")
            compose.onNodeWithText("保存").performClick()
            compose.waitFor { g.notice == "Meet at nine" && g.noticeImages.size == 1 }
            compose.waitForText("群公告已更新")
            // Leaving while the message shows would keep the next test from ever idling.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("群公告已更新").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun theOwnerDeletesOneChatAndDisbandsAnotherGroup() {
        val me = Peer("Boss"); val ann = Peer("Ann")
        me.befriend(ann)
        val alpha = me.createGroup("Alpha", ann)
        val beta = me.createGroup("Beta", ann)
        compose.startAs(me) {
            compose.openGroupInfo("Alpha")
            compose.onNodeWithText("删除聊天记录").performClick()
            compose.onNodeWithText("删除").performClick()
            val conv = store.conversations[store.groups[alpha]!!.convId]!!
            compose.waitFor { conv.members[me.id]!!.hidden }
            assertTrue(store.groups[alpha]!!.members.containsKey(me.id))
            compose.waitForText("通讯录")
            compose.openGroupInfo("Beta")
            compose.onNodeWithText("解散群聊").performClick()
            compose.onNodeWithText("解散").performClick()
            compose.waitFor { store.groups[beta]!!.disbanded }
            compose.waitForText("通讯录")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Beta").fetchSemanticsNodes().isEmpty() }
        }
    }
}
