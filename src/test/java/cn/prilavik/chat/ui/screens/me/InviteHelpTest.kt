/*
 * Opens Me-tab pages with the shared helpers and checks them against the test server's store. The
 * invite page is checked against a user registered with this Peer's code, and the feedback page
 * against the feedback record it creates.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.RegisterReq
import cn.prilavik.chat.testing.AnyThreadToast
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Invite (code, link, stats, reward tiers, records) and help & feedback (support chat, feedback with images). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = PHONE, shadows = [AnyThreadToast::class])
class InviteHelpTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun inviteShowsCodeLinkStatsRewardsAndRecords() {
        val me = Peer("Inv")
        // The invite code the server holds for this Peer.
        val code = store.users[me.id]!!.inviteCode
        // Registers a new user "Newbie" with that code through a separate ApiClient, so the Peer
        // has one invite record.
        runBlocking { ApiClient({ "" }).let { it.call { it.service.register(RegisterReq("secret-1", "Newbie", inviteCode = code)) } } }
        compose.onMeTab(me) {
            compose.tap("资产与商城")
            compose.tap("邀请好友")
            compose.waitForText(code)
            compose.waitForText("/invite/$code")
            compose.tap("复制")
            val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!.primaryClip
            // Copying puts the bare code on the clipboard, not the link.
            assertEquals(code, clip!!.getItemAt(0).text.toString())
            compose.waitForText("待验证（人）")
            compose.show("邀请满 3 人")
            // The one invitee is still awaiting verification, so the first tier reads 0/3.
            compose.show("0/3")
            compose.show("Newbie")
            compose.show("待验证")
        }
    }

    @Test
    fun feedbackWithAnImageIsListedAndSupportChatOpens() {
        val me = Peer("Hel")
        compose.onMeTab(me) { scenario ->
            compose.tap("帮助与反馈")
            compose.type("The send button is too small")
            compose.tapDesc("添加图片")
            // Answers the picker that tapping "添加图片" started with a small PNG.
            compose.answerPickerWithImage(scenario)
            compose.tap("提交反馈")
            compose.until { store.feedbacks.any { it.userId == me.id } }
            compose.show("待处理")
            compose.show("The send button is too small")
            // single fails unless this Peer has exactly one feedback.
            val f = store.feedbacks.single { it.userId == me.id }
            assertEquals(1, f.images.size)
            compose.tap("联系")
            // The contact button leads to the support chat.
            compose.waitForText("橘子客服")
        }
    }
}
