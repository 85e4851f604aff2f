/*
 * Covers the Contacts tab's group-chat list and the two ways of asking to join a group. The group
 * helper creates groups over the API and can turn join approval off, all before launch runs.
 * launch logs in, starts MainActivity, waits for the 通讯录 tab and runs the test body inside the
 * activity scenario, which closes when the block ends. The checks mix text waits on screen with
 * direct reads of the store's groups and joinRequests.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.data.api.GroupShareReq
import cn.prilavik.chat.data.api.UpdateGroupReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * My group chats (the 群聊 entry of the Contacts tab) and joining a group found by search or sent as a card.
 * 320dp wide: Robolectric (issue 8460) never finishes laying out a Compose Dialog holding a text field on a wider screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w320dp-h891dp-xxhdpi")
class ContactsGroupChatsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so TestServer.server is read on every access rather than once.
     */
    private val store get() = TestServer.server.store

    /**
     * Creates a group with the given member ids and returns its group id, not its conversation id;
     * with approval false, a second call turns joinApproval off.
     */
    private fun Peer.group(name: String, members: List<Peer> = emptyList(), approval: Boolean = true): Long = runBlocking {
        val id = api.call { api.service.createGroup(CreateGroupReq(name, members.map { it.id })) }.group!!.id
        if (!approval) api.call { api.service.updateGroup(id, UpdateGroupReq(joinApproval = false)) }
        id
    }

    /**
     * Logs in before the launch; use closes the scenario when [block] returns or throws.
     */
    private fun launch(me: Peer, block: () -> Unit) {
        me.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("通讯录")
            block()
        }
    }

    @Test
    fun myGroupChatsAreListedWithTheirNoticesAndOpenTheirChat() {
        val me = Peer("Joiner")
        val pal = Peer("Pal").apply { befriend(me) }
        me.group("Own Den")
        pal.group("Pal Pad", listOf(me))
        launch(me) {
            compose.onNodeWithText("通讯录").performClick()
            compose.waitForText("新的朋友")
            // Index 0 is the 群聊 entry on the friends page; the tab with the same text is a later
            // node.
            compose.onAllNodesWithText("群聊")[0].performClick()
            compose.waitForText("Own Den")
            compose.waitForText("Pal Pad")
            // Exactly one row reads 2 位成员: Pal Pad holds Pal and me, while Own Den was created
            // with no other members.
            compose.onAllNodesWithText("2 位成员").fetchSemanticsNodes().let { assertEquals(1, it.size) }

            compose.onNodeWithText("群聊通知").performClick()
            // This notice exists because Pal created Pal Pad with me as a member.
            compose.waitForText("邀请你加入了群聊「Pal Pad」")
            compose.onNodeWithContentDescription("返回").performClick()

            compose.waitForText("Pal Pad")
            compose.onNodeWithText("Pal Pad").performClick()
            compose.waitForText("Pal 创建了群聊")
        }
    }

    @Test
    fun aGroupFoundBySearchIsJoinedAndACardsGroupIsAppliedTo() {
        val me = Peer("Applicant")
        val owner = Peer("Carder").apply { befriend(me) }
        // An owner whose VIP ran out doesn't stop anyone joining a group under its limit.
        store.users[owner.id]!!.apply { vipLevel = 1; vipExpireAt = 1 }
        // Open Plaza has approval off, while Gated Garden keeps the default set by createGroup.
        val plaza = owner.group("Open Plaza", approval = false)
        val garden = owner.group("Gated Garden")
        // Shares Gated Garden with me as a card, which later shows in my chat with Carder.
        runBlocking { owner.api.call { owner.api.service.shareGroup(garden, GroupShareReq(listOf(me.id), "card-1")) } }
        launch(me) {
            // Found by search, open to all: joined at once, and its chat opens.
            compose.onNodeWithContentDescription("搜索").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Open Plaza")
            compose.waitForText("可直接加入")
            compose.onNodeWithText("可直接加入").performClick()
            compose.waitForText("当前群聊允许直接加入")
            // The same submit button serves both groups; for Open Plaza it joins at once and
            // replaces the apply page with the chat.
            compose.onNodeWithText("提交入群申请").performClick()
            compose.waitForText("Applicant 加入了群聊")
            // Checked in the store right after the system message appears, without a further wait.
            assertTrue(store.groups[plaza]!!.members.containsKey(me.id))
            compose.onNodeWithContentDescription("返回").performClick()

            // The chat took the apply page's place: back leads to the search.
            compose.waitForText("输入橘子号、昵称、群名或聊天内容")
            compose.onNodeWithContentDescription("返回").performClick()
            // Sent as a card in a chat, needing approval: the application waits for the owner.
            compose.waitForText("Carder")
            compose.onNodeWithText("Carder").performClick()
            compose.waitForText("群名片")
            compose.onNodeWithText("Gated Garden").performClick()
            compose.waitForText("需要群主同意后才可加入群聊")
            compose.onNodeWithText("提交入群申请").performClick()
            // The field and the send button are both matched only under a dialog, so nodes on the
            // page behind can't satisfy them.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("please")
            compose.onNode(hasText("发送申请") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("群主或管理员正在审核中")
            // single fails if the request was stored twice or not at all.
            val request = store.joinRequests.values.single { it.groupId == garden && it.userId == me.id }
            // The request stays pending and keeps the message typed in the dialog.
            assertEquals("pending" to "please", request.status to request.message)
        }
    }
}
