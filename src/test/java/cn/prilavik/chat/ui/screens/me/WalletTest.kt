/*
 * Tests the wallet screen against coins and records written directly into the server store. Each
 * test seeds the store first, by adding coins or setting a payment password. It then walks the
 * screen and compares the shown balance and the stored state. Balances assume a new Peer starts
 * with 100 coins.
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

/** The wallet: balance and bills, the daily check-in, withdrawal and its records, recharge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = PHONE)
class WalletTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun balanceBillsAndTheDailyCheckinWhichWorksOnceADay() {
        val me = Peer("Wal")
        // Adds 50 coins with the reason 活动奖励, which the bill list must show; the balance becomes
        // 100 + 50 = 150.
        store.addCoins(me.id, 50, "活动奖励")
        compose.onMeTab(me) {
            compose.tap("橘子币钱包")
            compose.waitForText("活动奖励")
            compose.waitForText("150")
            compose.tap("签到")
            // Check-in adds 10 coins: 150 + 10 = 160.
            compose.waitForText("签到成功，+10 橘子币")
            compose.waitForText("每日签到")
            compose.waitForText("160")
            assertEquals(160, store.users[me.id]!!.coins)
            compose.tap("签到")
            // A second check-in on the same day is refused and adds nothing.
            compose.waitForText("今天已经签到过了")
            assertEquals(160, store.users[me.id]!!.coins)
        }
    }

    @Test
    fun withdrawWithAReceiptAWrongPaymentPasswordIsRefused() {
        val me = Peer("Wit")
        synchronized(store) { store.users[me.id]!!.paymentPassword = "123456" }
        store.addCoins(me.id, 100)
        compose.onMeTab(me) { scenario ->
            compose.tap("橘子币钱包")
            // 100 starting coins plus the 100 added.
            compose.waitForText("200")
            compose.tap("提现")
            compose.type("120", "输入提现金额")
            compose.type("wx_zhang", "请输入微信号")
            compose.type("张三", "请输入真实姓名")
            compose.tap("点击上传收款码截图")
            // Supplies the receipt screenshot through the picker request.
            compose.answerPickerWithImage(scenario)
            compose.tap("提交")
            compose.type("000000")
            compose.tap("确认支付")
            // The wrong payment password is refused, and the dialog stays open for a retry.
            compose.waitForText("支付密码错误")
            compose.type("123456")
            compose.tap("确认支付")
            compose.waitForText("提现申请已提交")
            // Brings the new withdrawal record into view in the records list.
            compose.show("wx_zhang")
            val w = store.withdrawals.single { it.userId == me.id }
            // Filling 微信号 is expected to store method wechat, with the WeChat ID as accountNo and
            // the real name as accountName.
            assertEquals(listOf(120, "wechat", "张三", "wx_zhang"), listOf(w.amount, w.method, w.accountName, w.accountNo))
            // The 120 requested is deducted at once: 200 − 120 = 80.
            assertEquals(80, store.users[me.id]!!.coins)
        }
    }

    @Test
    fun aRechargeOrderShowsItsPaymentAndIsCreditedOncePaid() {
        val me = Peer("Rec")
        compose.onMeTab(me) {
            compose.tap("橘子币钱包")
            compose.tap("充值")
            compose.type("10", "请输入金额（元）")
            compose.tap("确认充值")
            compose.waitForText("支付金额 ¥10")
            compose.waitForText("打开支付链接")
            compose.waitForText("等待支付")
            val order = store.rechargeOrders.values.single { it.userId == me.id }
            assertEquals("pending", order.status)
            // Marking the order paid in the store is the only payment step; the waiting screen
            // must then pick up the change by itself.
            store.markOrderPaid(order.id)
            compose.waitForText("充值成功")
            compose.show("已到账")
            // The order's coins are credited exactly once on top of the starting 100.
            assertEquals(100 + order.coins, store.users[me.id]!!.coins)
        }
    }
}
