/*
 * Runs one refresh pass for the recharge screen: the coin balance is refreshed first, then the
 * order list, and the shared screen state is handed on to the order refresh.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOrder

internal suspend fun observeRechargeChanges(
    container: AppContainer,
    coins: MutableState<Int>,
    notifiedOrders: MutableSet<Long>,
    snack: SnackbarHostState,
    orders: MutableState<List<RechargeOrder>>,
    historySeeded: MutableState<Boolean>,
    payResult: MutableState<RechargeCreateResult?>,
) {
    rechargeScreenRefreshBalance(container, coins)
    // The trailing true is the same flag that the periodic order watcher passes on every round.
    rechargeScreenRefreshOrders(notifiedOrders, snack, container, orders, historySeeded, payResult, coins, true)
}
