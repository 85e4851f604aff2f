/*
 * Drives MainActivity from its logged-out start, using Robolectric and the Compose test APIs,
 * against the store of the shared TestServer. It covers registration, login, token renewal and
 * revocation, and password reset. Each test launches the activity with ActivityScenario and finds
 * fields by their label text. It clicks by visible text and waits for a marker text that shows
 * which screen is up. It then checks the records the store holds. Email verification is a
 * store-wide switch, so tests that turn it on depend on the @After hook to turn it off again.
 */
package cn.prilavik.chat.ui.screens.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import cn.prilavik.chat.MainActivity
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.TestServer
import cn.prilavik.chat.testing.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Register, log in, session expiry and password reset, each from MainActivity's logged-out start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AccountFlowTest {
    /**
     * An empty rule because ActivityScenario launches the activity; the rule only reaches whatever
     * Compose hierarchy is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter rather than a stored value, so every access reads the store of the current
     * TestServer.server.
     */
    private val store get() = TestServer.server.store

    /**
     * The store's config outlives a single test, so resetting it here keeps later registrations
     * from requiring an email code.
     */
    @After fun restoreConfig() { store.config.emailVerificationEnabled = false }

    private fun waitForText(text: String) = compose.waitForText(text)
    /**
     * Matches an editable node whose text contains field as a substring, so labels with hints such
     * as "（至少 6 位）" still match. It scrolls first because the form can be taller than the 891dp
     * screen.
     */
    private fun type(field: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(field, substring = true)).performScrollTo().performTextInput(text)
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The nanoTime suffix keeps addresses distinct between tests that share the store, so
     * userByAccount finds only this test's account.
     */
    private fun uniqueEmail(name: String) = "$name${System.nanoTime()}@example.com"

    @Test
    fun registerWithEmailCodeAndInviteCodeLogsTheNewAccountIn() {
        val inviter = Peer("Inviter")
        store.config.emailVerificationEnabled = true
        // The form keeps digits only ("填写好友的橘子号"); the stand-in's codes are hex, so this one is set to digits.
        val code = synchronized(store) { store.users[inviter.id]!!.apply { inviteCode = "${inviter.id}" }.inviteCode }
        val email = uniqueEmail("reggie")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("欢迎回来")
            click("立即注册")
            waitForText("邮箱地址")
            type("昵称", "Reggie")
            type("密码（至少 6 位）", "secret1")
            type("确认密码", "secret1")
            type("邀请码（选填）", code)
            type("邮箱地址", email)
            click("获取验证码")
            // The code is issued asynchronously after the tap, so this polls the store for up to
            // 10 seconds until one is recorded for this address.
            compose.waitUntil(10_000) { store.emailCode(email) != null }
            type("6 位邮箱验证码", store.emailCode(email)!!)
            // Without this box ticked, registration is refused with the agreement message, as the
            // next test shows.
            click("我已阅读并同意")
            click("注册并登录")
            waitForText("通讯录")
        }
        // Read after the scenario closes. invitedBy proves that the typed invite code linked the
        // inviter, and emailVerified proves that the code was accepted.
        val user = store.userByAccount(email)!!
        assertEquals("Reggie", user.nickname)
        assertEquals(inviter.id, user.invitedBy)
        assertEquals(true, user.emailVerified)
    }

    @Test
    fun registerMistakesShowTheFormsMessagesThenRegisteringWithoutEmailWorks() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("欢迎回来")
            click("立即注册")
            waitForText("创建你的橘子号")
            type("昵称", "Mistaken")
            type("密码（至少 6 位）", "secret1")
            type("确认密码", "secret2")
            // One submit with mismatched passwords and the box unticked must show both error
            // messages at once.
            click("注册并登录")
            waitForText("两次输入的密码不一致")
            waitForText("请先阅读并同意用户协议和隐私政策")
            // Replacement rather than input, so the field holds exactly secret1 instead of
            // secret2secret1.
            compose.onNode(hasSetTextAction() and hasText("确认密码", substring = true)).performTextReplacement("secret1")
            click("我已阅读并同意")
            click("注册并登录")
            waitForText("通讯录")
        }
        // Assumes the newest account is the last value in store.users. The lock guards against the
        // server writing concurrently.
        val user = synchronized(store) { store.users.values.last() }
        // The email stays empty because verification is off and no address was typed.
        assertEquals("Mistaken" to "", user.nickname to user.email)
    }

    @Test
    fun logInWithAccountAndPassword() {
        val peer = Peer("Lola")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("欢迎回来")
            type("橘子号或邮箱", peer.account)
            type("请输入密码", peer.password)
            click("登录")
            waitForText("通讯录")
        }
    }

    @Test
    fun logInMistakesShowTheirMessages() {
        val peer = Peer("Wrongpass")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("欢迎回来")
            // Submitting with both fields empty first yields the account-required message.
            click("登录")
            waitForText("请输入橘子号或邮箱")
            type("橘子号或邮箱", peer.account)
            type("请输入密码", "not-the-password")
            click("登录")
            waitForText("账号或密码错误")
        }
    }

    @Test
    fun anExpiredTokenIsRenewedButARevokedOneReturnsToLoginWithTheNotice() {
        val peer = Peer("Expiring")
        val app = peer.logInApp()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("通讯录")
            // An expired token is exchanged at auth/refresh when the app comes back: the session stays.
            store.expireTokens(peer.id)
            // Dropping to CREATED and back to RESUMED stands for leaving and returning to the app,
            // which is when the token is checked.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // Passes once the app's current session token exists in the store with an expiry after
            // store.now(), meaning a fresh token replaced the expired one.
            compose.waitUntil(10_000) {
                synchronized(store) { store.tokens[app.container.session.token]?.let { it.expiresAt > store.now() } == true }
            }
            waitForText("通讯录")
            // A revoked token cannot be refreshed, so the next resume must end at the login screen
            // with the expiry notice.
            store.revokeTokens(peer.id)
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitForText("欢迎回来")
            waitForText("登录已过期，请重新登录")
        }
    }

    @Test
    fun resetPasswordByEmailCodeAfterAWrongCodeThenLogInWithTheNewOne() {
        val peer = Peer("Forgetful")
        store.config.emailVerificationEnabled = true
        val email = uniqueEmail("forgetful")
        synchronized(store) { store.users[peer.id]!!.email = email }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("欢迎回来")
            click("忘记密码？")
            waitForText("输入绑定邮箱并获取验证码")
            type("绑定邮箱", email)
            click("获取验证码")
            compose.waitUntil(10_000) { store.emailCode(email) != null }
            val code = store.emailCode(email)!!
            // Always differs from the real code: 111111 if the real code is 000000, otherwise
            // 000000.
            type("邮箱验证码", if (code == "000000") "111111" else "000000")
            type("新密码（6-32 位）", "brand-new")
            type("确认新密码", "brand-new")
            click("重置密码")
            waitForText("验证码错误或已过期")
            // Only the code is corrected; the password fields keep their values for the second
            // attempt.
            compose.onNode(hasSetTextAction() and hasText("邮箱验证码", substring = true)).performTextReplacement(code)
            click("重置密码")
            waitForText("欢迎回来")
            type("橘子号或邮箱", email)
            type("请输入密码", "brand-new")
            click("登录")
            waitForText("通讯录")
        }
        // Confirms that the reset changed the stored password, not only the UI's state.
        assertEquals("brand-new", store.userByAccount(email)!!.password)
    }
}
