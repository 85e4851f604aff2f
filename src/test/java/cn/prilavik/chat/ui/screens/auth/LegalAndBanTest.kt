/*
 * Checks two things. First, the user agreement and privacy pages open from both the login and
 * register screens, and the back arrow returns to the screen they came from. Second, a banned
 * account starts on the ban screen, where it can appeal. The ban, the appeal handling and its
 * reply are all set in the store between launches, so each new launch shows the state the store
 * holds at that moment. The approved-appeal case files its appeal through the API and only checks
 * that the next start reaches the contacts screen.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.AppealReq
import cn.prilavik.chat.testing.AnyThreadToast
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The two legal pages from the login and register screens, and the ban screen with its appeal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi", shadows = [AnyThreadToast::class])
class LegalAndBanTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val store get() = TestServer.server.store

    private fun waitForText(text: String) = compose.waitForText(text)
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The back arrow is found by its content description, not by text.
     */
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    @Test
    fun agreementAndPrivacyOpenFromLoginAndRegisterAndReturnThere() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("欢迎回来")
            click("《用户协议》")
            waitForText("一、服务说明")
            back()
            waitForText("欢迎回来")
            click("《隐私政策》")
            waitForText("一、我们收集的信息")
            back()
            // No wait is needed here: the click looks for the register link, which exists only
            // once the login screen is back.
            click("立即注册")
            waitForText("创建你的橘子号")
            click("《用户协议》")
            waitForText("橘子聊用户协议")
            back()
            waitForText("创建你的橘子号")
            click("《隐私政策》")
            waitForText("橘子聊隐私政策")
            back()
            waitForText("创建你的橘子号")
        }
    }

    @Test
    fun aBannedAccountAppealsSeesTheReplyAndLogsOut() {
        val peer = Peer("Banned")
        peer.logInApp()
        // The ban is applied before launch, so the very first screen the app shows is the ban
        // screen.
        store.ban(peer.id, "发布违规广告")
        // The ban screen has a single editable field, so this matcher alone finds it. The submit
        // matcher needs hasClickAction to pick the button rather than other text containing the
        // same words.
        val field = hasSetTextAction()
        val submit = hasText("提交申诉") and hasClickAction()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("账号已被封禁")
            waitForText("发布违规广告")
            waitForText("封禁时间")
            waitForText("请输入申诉理由")
            // Over 500 characters the input is refused; under five (after trimming) it can't be sent.
            compose.onNode(field).performScrollTo().performTextInput("长".repeat(501))
            // The 501-character input is refused whole, so the counter stays at 0/500.
            waitForText("0/500")
            // The counter counts trimmed characters: "  误封  " trims to 2, so it shows 2/500, below
            // the five needed to enable submit.
            compose.onNode(field).performTextInput("  误封  ")
            waitForText("2/500")
            compose.onNode(submit).assertIsNotEnabled()
            // The text now trims to 12 characters, enough to enable submit.
            compose.onNode(field).performTextInput("，我没有发过广告")
            compose.onNode(submit).assertIsEnabled().performScrollTo().performClick()
            waitForText("申诉处理中")
            // The shown content keeps the inner spaces; only the ends are trimmed.
            waitForText("申诉内容：误封  ，我没有发过广告")
        }
        // The scenario has closed, so the appeal the UI submitted must already be recorded as
        // pending.
        assertEquals("pending", store.appeals[peer.id]!!.status)
        // The rejection lands between launches, and the second launch shows its reply on the ban
        // screen.
        store.handleAppeal(peer.id, approve = false, reply = "证据确凿，维持封禁")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("最近回复：证据确凿，维持封禁")
            click("退出登录")
            waitForText("欢迎回来")
        }
    }

    @Test
    fun anApprovedAppealLiftsTheBanOnTheNextStart() {
        val peer = Peer("Pardoned")
        peer.logInApp()
        store.ban(peer.id)
        // Files the appeal directly through the API, skipping the form already tested above.
        runBlocking { peer.api.call { peer.api.service.submitAppeal(AppealReq("我的账号被盗用了")) } }
        // Approval lifts the ban, so the next start goes straight to the contacts screen.
        store.handleAppeal(peer.id, approve = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("通讯录")
        }
    }
}
