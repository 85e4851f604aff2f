/*
 * Drives the Me tab's profile editor and its account-security dialogs through the running app as a
 * logged-in Peer. After the UI reports success, each test reads the server store to check what was
 * saved. Steps are located by their visible labels. Each test waits for a text before going on,
 * because results arrive asynchronously. The password tests enter a wrong old password first, then
 * retry in the same dialog, so they also show that a refusal leaves the stored value unchanged.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Edit profile and the account-security dialogs under it (email, login password, payment password). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = PHONE)
class ProfileTest {
    /**
     * An empty rule launches nothing: onMeTab starts the activity, and the rule only finds and
     * drives its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun editProfileSavesAvatarNicknameSignatureGenderAndRegion() {
        val me = Peer("Pia")
        compose.onMeTab(me) { scenario ->
            compose.tap("编辑资料")
            compose.waitForText("保存资料")
            compose.tapDesc("更换头像")
            compose.tap("从相册选择")
            // Answers the pending image-picker request through the activity scenario; without this
            // the avatar choice never returns a picture.
            compose.answerPickerWithImage(scenario)
            compose.type("Pia Nova", "昵称")
            compose.type("hello there", "个性签名")
            compose.type("杭州", "地区")
            compose.tap("女")
            compose.tap("保存资料")
            compose.waitForText("Pia Nova")
            val u = store.users[me.id]!!
            // The avatar is stored later than the other fields, so the test polls for a non-empty
            // avatar instead of reading it once.
            compose.until { u.avatar.isNotEmpty() }
            // Choosing 女 is expected to store gender 2.
            assertEquals(listOf("Pia Nova", "hello there", 2, "杭州"), listOf(u.nickname, u.signature, u.gender, u.region))
        }
    }

    @Test
    fun bindEmailThenChangeTheLoginPasswordLogsOut() {
        val me = Peer("Eve")
        compose.onMeTab(me) {
            compose.tap("编辑资料")
            compose.tap("绑定邮箱")
            compose.type("eve@example.com", "邮箱")
            compose.tap("确定")
            compose.waitForText("eve@example.com")
            assertEquals("eve@example.com", store.users[me.id]!!.email)
            compose.tap("修改登录密码")
            compose.type("wrong-pass", "原密码")
            compose.type("newpass1", "新密码（6-32 位）")
            compose.type("newpass1", "确认新密码")
            compose.tap("确认修改")
            // The dialog stays open with this error and keeps the new-password fields, so only the
            // old password is retyped below.
            compose.waitForText("原密码错误")
            compose.type(me.password, "原密码")
            compose.tap("确认修改")
            // A successful change ends the session, and the app falls back to the login screen
            // that greets with 欢迎回来.
            compose.waitForText("欢迎回来")
            assertEquals("newpass1", store.users[me.id]!!.password)
        }
    }

    @Test
    fun setThenChangeThePaymentPasswordAWrongOldOneIsRefused() {
        val me = Peer("Pay")
        compose.onMeTab(me) {
            compose.tap("编辑资料")
            compose.tap("设置支付密码")
            compose.type("123456", "新支付密码")
            compose.type("123456", "确认支付密码")
            compose.tap("确认设置")
            // Once a payment password exists, the entry's label becomes 修改支付密码, and that label is
            // what this wait detects.
            compose.waitForText("修改支付密码")
            assertEquals("123456", store.users[me.id]!!.paymentPassword)
            compose.tap("修改支付密码")
            compose.type("000000", "原支付密码")
            compose.type("654321", "新支付密码")
            compose.type("654321", "确认支付密码")
            compose.tap("确认修改")
            compose.waitForText("原支付密码错误")
            assertEquals("123456", store.users[me.id]!!.paymentPassword)
            compose.type("123456", "原支付密码")
            compose.tap("确认修改")
            // The stored value changes after the dialog closes, so the test polls rather than
            // asserting once.
            compose.until { store.users[me.id]!!.paymentPassword == "654321" }
        }
    }
}
