/*
 * Drives the chat screen's money features under Robolectric. Each test makes two befriended peers
 * with pair and seeds the payment password and coins through wallet. It prepares a conversation or
 * an incoming item over the API, opens the chat as the first peer with openChat, and then steps
 * through the UI. plus opens an item from the 更多 panel and waits for its dialog, and pay enters
 * the password and waits for the completion text, so a flow must reach the password prompt before
 * pay is called. Each test ends by polling the store under its lock until the record the UI action
 * created shows up.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.PaymentPasswordReq
import cn.prilavik.chat.data.api.RedPacketSendReq
import cn.prilavik.chat.data.api.TransferSendReq
import cn.prilavik.chat.testing.Peer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * Red packets, transfers and gifts, paid with the payment password.
 * 320dp wide: with a wider window a text field in a dialog never gets idle under Robolectric (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w320dp-h891dp-xxhdpi")
class ChatMoneyTest {
    /**
     * The empty rule hosts no content of its own; each test launches MainActivity through
     * openChat, and the rule only finds and drives nodes in that activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Sets this peer's payment password to 123456 over the API, then adds coins (5 000 by default)
     * for its id through store.addCoins; pay types the same six digits, so the two must change
     * together.
     */
    private fun Peer.wallet(coins: Int = 5_000) = runBlocking {
        api.call { api.service.updatePaymentPassword(PaymentPasswordReq(newPassword = "123456")) }
        store.addCoins(id, coins)
    }

    /**
     * Opens the 更多 panel, taps the item whose content description is [action] and waits until text
     * containing [dialogTitle] appears (see matches substrings).
     */
    private fun plus(action: String, dialogTitle: String) {
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithContentDescription(action).performClick()
        compose.see(dialogTitle)
    }

    /**
     * Waits for the password prompt, types the digits into the field found by its label text,
     * confirms, then waits for [done]; if [done] never shows, the failure is the 20 s timeout in
     * until, not a direct assertion.
     */
    private fun pay(done: String) {
        compose.see("请输入支付密码")
        compose.onNodeWithText("支付密码（6 位数字）").performTextInput("123456")
        compose.onNodeWithText("确定").performClick()
        compose.see(done)
    }

    @Test
    fun sendARedPacketAndClaimOneWithItsDetail() {
        val (me, bob) = pair("Hana", "Hugo")
        me.wallet(); bob.wallet()
        val conv = bob.directWith(me)
        runBlocking {
            // A fresh random id is made on each call; the claim of 8 by me checked at the end
            // matches the 8 passed here, and the 1/1 shown later matches the 1.
            bob.api.call { bob.api.service.sendRedPacket(conv, RedPacketSendReq("exclusive", 8, 1, me.id, "for Hana", "123456", UUID.randomUUID().toString())) }
        }
        compose.openChat(me, "Hugo", "for Hana").use {
            plus("红包", "发红包")
            // Sends a 50-coin packet; the store check below looks for exactly that amount from me
            // in this conversation.
            compose.onNodeWithText("总金额（橘子币）").performTextInput("50")
            compose.onNodeWithText("塞钱进红包").performClick()
            pay("红包已发送")
            // Reads redPackets under the same store lock that holdingAnswers takes; this only
            // turns true once the send reached the server.
            compose.until { synchronized(store) { store.redPackets.values.any { it.senderId == me.id && it.amount == 50 && it.convId == conv } } }
            compose.onNodeWithText("for Hana").performClick()
            compose.seeExact("开") // "开始聊天" has it too
            compose.onNodeWithText("开").performClick()
            compose.see("已存入钱包")
            compose.see("已领取 1/1 个")
            compose.until { synchronized(store) { store.redPackets.values.any { it.greeting == "for Hana" && it.claims.any { c -> c.userId == me.id && c.amount == 8 } } } }
        }
    }

    @Test
    fun sendATransferThenAcceptOneAndRefundAnother() {
        val (me, bob) = pair("Tia", "Toby")
        me.wallet(); bob.wallet()
        val conv = bob.directWith(me)
        runBlocking {
            // Two incoming transfers, 20 for rent and 7 for oops, so one can be accepted and the
            // other refunded; oops is sent last and is the text openChat waits for.
            bob.api.call { bob.api.service.sendTransfer(conv, TransferSendReq(20, "rent", "123456", UUID.randomUUID().toString())) }
            bob.api.call { bob.api.service.sendTransfer(conv, TransferSendReq(7, "oops", "123456", UUID.randomUUID().toString())) }
        }
        compose.openChat(me, "Toby", "oops").use {
            plus("转账", "转账金额（橘子币）")
            compose.onNodeWithText("转账金额（橘子币）").performTextInput("30")
            // Several nodes show 转账, so only clickable ones are kept, and the last of them in the
            // node tree is taken as the dialog's button.
            compose.onAllNodes(hasText("转账") and hasClickAction()).onLast().performClick()
            pay("转账已发送")
            compose.until { synchronized(store) { store.transfers.values.any { it.fromId == me.id && it.amount == 30 } } }
            compose.onNodeWithText("20 橘子币").performClick()
            compose.see("待你收款")
            compose.onNodeWithText("收款").performClick()
            compose.see("你已收款")
            // Closes the result so the 7-coin bubble can be tapped next.
            compose.onNodeWithText("关闭").performClick()
            compose.onNodeWithText("7 橘子币").performClick()
            compose.see("待你收款")
            compose.onNodeWithText("退还").performClick()
            compose.see("已退还")
            // Maps note to status for every transfer addressed to me; equality needs exactly these
            // two entries, so any other transfer to me would fail the wait.
            compose.until {
                synchronized(store) { store.transfers.values.filter { it.toId == me.id }.associate { it.note to it.status } } ==
                    mapOf("rent" to "accepted", "oops" to "refunded")
            }
        }
    }

    @Test
    fun sendAGift() {
        val (me, bob) = pair("Gus", "Gina")
        // Only the sender needs a wallet; Bob says a line so openChat has a text to wait for.
        me.wallet()
        val conv = bob.directWith(me)
        bob.say(conv, "hi Gus")
        compose.openChat(me, "Gina", "hi Gus").use {
            holdingAnswers { plus("礼物", "送礼物") }
            compose.see("黄金会员")
            // substring = true matches the gift whose label only contains 黄金会员.
            compose.onNodeWithText("黄金会员", substring = true).performClick()
            compose.onNodeWithText("赠送").performClick()
            pay("礼物已送出")
            compose.until { synchronized(store) { store.giftOrders.any { it.senderId == me.id && it.receiverId == bob.id } } }
        }
    }
}
