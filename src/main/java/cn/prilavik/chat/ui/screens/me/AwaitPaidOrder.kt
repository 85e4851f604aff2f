/*
 * Hands the order straight to applyPaid along with the caller's shared state; nothing is awaited
 * or checked here.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOrder

/**
 * 订单已支付时交给 [applyPaid] 处理，[notifiedOrders] 记录已提示过的订单。
 */
internal suspend fun awaitPaidOrder(
    order: RechargeOrder,
    notifiedOrders: MutableSet<Long>,
    snack: SnackbarHostState,
    payResult: MutableState<RechargeCreateResult?>,
    container: AppContainer,
    coins: MutableState<Int>,
    orders: MutableState<List<RechargeOrder>>,
    historySeeded: MutableState<Boolean>,
) {
    // Same arguments in a new order: the order goes last in applyPaid's parameter list.
    applyPaid(notifiedOrders, snack, payResult, container, coins, orders, historySeeded, order)
}
