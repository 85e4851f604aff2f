/*
 * Checks the cards a chat can carry and where tapping each one leads. These are user cards sent
 * from the plus panel, group cards, and group notice cards. The file also covers the notice shown
 * after a friend deletes you, with re-adding and resending, and the banners and info entry of a
 * group chat. State such as shares, notices, meetings and mute is set through the peer's API with
 * runBlocking before or during the open chat. Each result is checked on screen or in the store.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.GroupCallReq
import cn.prilavik.chat.data.api.GroupMeetingStartReq
import cn.prilavik.chat.data.api.GroupShareReq
import cn.prilavik.chat.data.api.UpdateGroupReq
import cn.prilavik.chat.testing.Peer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.Store

/** User, group and notice cards; the friend notice with re-adding and resending; group banners and chat info. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class ChatCardsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aUserCardIsSentFromThePlusPanelAndOpensTheProfile() {
        val (me, bob) = pair("Uli", "Ben")
        // Carl must be my friend to appear in the card picker.
        val carl = Peer("Card Carl").also { me.befriend(it) }
        val conv = bob.directWith(me)
        bob.say(conv, "send me a contact")
        compose.openChat(me, "Ben", "send me a contact").use {
            compose.onNodeWithContentDescription("更多").performClick()
            holdingAnswers {
                compose.onNodeWithContentDescription("名片").performClick()
                compose.see("选择要发送的名片")
            }
            compose.see("Card Carl")
            compose.onNodeWithText("Card Carl").performClick()
            // A card goes out as a text message that starts with Store.CARD_PREFIX and holds the
            // "user_card" kind and Carl's id.
            compose.until { store.lastText(conv).orEmpty().let { it.startsWith(Store.CARD_PREFIX) && "user_card" in it && "${carl.id}" in it } }
            compose.see("个人名片")
            // Tapping the sent card opens Carl's profile, whose "发消息" action marks it.
            compose.onNodeWithText("Card Carl").performClick()
            compose.see("发消息")
        }
    }

    @Test
    fun groupAndNoticeCardsOpenTheApplyAndNoticeScreens() {
        val me = Peer("Nia")
        val bob = Peer("Noah")
        val (club, clubConv) = bob.groupWith("Card Club", me)
        val (other, _) = bob.groupWith("Other Club", Peer("Olaf"))
        runBlocking {
            bob.api.call { bob.api.service.shareGroup(other, GroupShareReq(listOf(me.id))) }
            bob.api.call { bob.api.service.updateGroup(club, UpdateGroupReq(notice = "meet on friday")) }
        }
        // The share arrives in my direct chat with Noah, so the chat opens on the group card.
        compose.openChat(me, "Noah", "群名片").use {
            compose.onNodeWithText("Other Club").performClick()
            compose.see("提交入群申请")
            compose.onNodeWithContentDescription("返回").performClick()
            compose.see("群名片")
            // A second back returns to the home list, where Card Club carries the notice as its
            // latest text.
            compose.onNodeWithContentDescription("返回").performClick()
            compose.see("Card Club")
            compose.onNodeWithText("Card Club").performClick()
            compose.see("meet on friday")
            // Tapping the notice opens its screen, which shows when it was updated.
            compose.onNodeWithText("meet on friday").performClick()
            compose.see("更新于")
        }
        assertTrue(clubConv > 0)
    }

    @Test
    fun aDeletedFriendGetsTheNoticeAndCanResendAfterReAdding() {
        val (me, bob) = pair("Lea", "Leo")
        val conv = bob.directWith(me)
        bob.say(conv, "bye")
        runBlocking { bob.api.call { bob.api.service.deleteFriend(me.id) } }
        compose.openChat(me, "Leo", "bye").use {
            compose.typeAndSend("are you there")
            compose.see("对方已经将你删除", )
            compose.onNodeWithText("重新添加好友").performClick()
            compose.see("添加到通讯录")
            compose.onNodeWithContentDescription("返回").performClick()
            // Re-adding restores the friendship, and the failed message then offers a resend.
            bob.befriend(me)
            compose.see("are you there")
            compose.onNodeWithContentDescription("重新发送").performClick()
            compose.until { store.lastText(conv) == "are you there" }
        }
    }

    @Test
    fun groupBannersAllMutedAndTheGroupInfoEntry() {
        val me = Peer("Bea")
        val bob = Peer("Bo")
        val (gid, _) = bob.groupWith("Banner Band", me)
        runBlocking {
            // The meeting and the all-mute are set before opening; the chat opens on the all-mute
            // notice.
            bob.api.call { bob.api.service.startGroupMeeting(gid, GroupMeetingStartReq("standup")) }
            bob.api.call { bob.api.service.updateGroup(gid, UpdateGroupReq(allMuted = true)) }
        }
        compose.openChat(me, "Banner Band", "已开启全员禁言").use {
            compose.see("群会议进行中：standup")
            compose.see("全员禁言中，仅群主和管理员可发言")
            // The call starts while the chat is already open, so its banner must appear live.
            runBlocking { bob.api.call { bob.api.service.startGroupCall(gid, GroupCallReq("voice")) } }
            compose.see("群通话进行中")
            compose.onNodeWithContentDescription("聊天信息").performClick()
            compose.see("群聊信息")
        }
    }
}
