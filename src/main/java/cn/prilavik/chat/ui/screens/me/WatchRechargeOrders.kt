/*
 * Keeps the order list current. Each round waits, refreshes the orders with the same flag the
 * one-off refresh uses, and stops once no open order remains.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes the orders every 3 seconds until none is left pending.
internal suspend fun CoroutineScope.watchRechargeOrders(
    notifiedOrders: MutableSet<Long>,
    snack: SnackbarHostState,
    container: AppContainer,
    orders: MutableState<List<RechargeOrder>>,
    historySeeded: MutableState<Boolean>,
    payResult: MutableState<RechargeCreateResult?>,
    coins: MutableState<Int>,
) {
    // Cancelling the scope also ends the loop, either here or inside delay.
    while (isActive) {
        delay(3000L)
        rechargeScreenRefreshOrders(notifiedOrders, snack, container, orders, historySeeded, payResult, coins, true)
        // An order is open unless it is paid or closed. For example, [paid, closed] stops the
        // loop, while [paid, neither] continues it. An empty list also stops it.
        if (orders.value.none { !(it.paid || it.closed) }) break
    }
}
