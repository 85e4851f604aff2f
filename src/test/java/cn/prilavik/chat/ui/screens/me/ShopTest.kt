/*
 * Buys pretty numbers and VIP with coins, paying through a password dialog, and checks the store
 * for the number assigned and the coins left. Each buyer gets payment password 123456 before the
 * UI starts. Two tests first hit the not-enough-coins error. They then add coins in the store and
 * confirm again in the same dialog. Coin assertions rely on each Peer starting at 100 coins.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.prilavik.chat.TestApp
import cn.prilavik.chat.data.api.CreateGroupReq
import cn.prilavik.chat.testing.Peer
import cn.prilavik.chat.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The pretty-number shop (for oneself and for an own group) and VIP, paid in coins with the payment password. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = PHONE)
class ShopTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Writes the payment password straight into the store while holding the store's lock, so the
     * UI never has to set one.
     */
    private fun buyer(name: String) = Peer(name).also { synchronized(store) { store.users[it.id]!!.paymentPassword = "123456" } }

    /** Clicks the first "购买" button of the listed pretty numbers. */
    private fun buyFirst() {
        compose.show("购买")
        // Only nodes with a click action count, so a 购买 text without one is never clicked; the
        // first such node is the first listed number.
        compose.click(compose.onAllNodes(hasText("购买") and hasClickAction())[0])
    }

    @Test
    fun buyAPrettyNumberForMyselfTooFewCoinsFirst() {
        val me = buyer("Pre")
        compose.onMeTab(me) {
            compose.tap("靓号商城")
            compose.tap("顺子号", substring = true)
            buyFirst()
            // The first number under 顺子号 is expected to be 123456.
            compose.waitForText("购买靓号 123456")
            compose.tap("购买")
            compose.type("123456")
            compose.tap("确认支付")
            // A Peer's starting 100 coins do not cover this number.
            compose.waitForText("橘子币不足")
            store.addCoins(me.id, 1000)
            // The dialog keeps the typed password, so confirming again retries with the added
            // coins.
            compose.tap("确认支付")
            compose.waitForText("购买成功")
            assertEquals("123456", store.users[me.id]!!.orangeId)
            // 100 + 1000 coins, with 100 left, means the number cost 1000.
            assertEquals(100, store.users[me.id]!!.coins)
        }
    }

    @Test
    fun buyAPrettyNumberForMyGroup() {
        val me = buyer("Own")
        val friend = Peer("Mate").also { it.befriend(me) }
        // The group is created through the API as this user, so its owner is me and it is listed
        // under 群靓号.
        runBlocking { me.api.call { me.api.service.createGroup(CreateGroupReq("Fun Club", listOf(friend.id))) } }
        store.addCoins(me.id, 2000)
        compose.onMeTab(me) {
            compose.tap("靓号商城")
            compose.tap("群靓号")
            compose.waitForText("Fun Club")
            buyFirst()
            compose.waitForText("为群「Fun Club」购买群靓号 8888")
            compose.tap("购买")
            compose.type("123456")
            compose.tap("确认支付")
            compose.waitForText("购买成功")
            assertEquals("8888", store.groups.values.single { it.ownerId == me.id }.prettyNo)
            // 100 + 2000 coins, with 100 left, means the group number 8888 cost 2000.
            assertEquals(100, store.users[me.id]!!.coins)
        }
    }

    @Test
    fun buyVipTooFewCoinsFirst() {
        val me = buyer("Vip")
        compose.onMeTab(me) {
            compose.tap("会员商城")
            compose.show("开通")
            // Picks the first clickable 开通 of the plans.
            compose.click(compose.onAllNodes(hasText("开通") and hasClickAction())[0])
            compose.waitForText("开通黄金会员")
            compose.tap("开通")
            compose.type("123456")
            compose.tap("确认支付")
            compose.waitForText("橘子币不足")
            store.addCoins(me.id, 300)
            compose.tap("确认支付")
            compose.waitForText("已开通")
            // With 400 coins the first plan goes through and is expected to set vipLevel 1.
            assertEquals(1, store.users[me.id]!!.vipLevel)
        }
    }
}
