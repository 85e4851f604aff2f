/*
 * Wraps the screen's shared state in a callable that takes a RechargeOrder, so it can serve as an
 * onPaid callback like the one the payment checks accept. Each call forwards the captured state
 * and the order to rechargeScreenOrderPaid.
 */
package cn.prilavik.chat.ui.screens.me

internal class RechargeOrderPaidHandler(
    val scope: kotlinx.coroutines.CoroutineScope,
    val notifiedOrders: MutableSet<Long>,
    val snack: androidx.compose.material3.SnackbarHostState,
    val coins: androidx.compose.runtime.MutableState<Int>,
    val container: cn.prilavik.chat.data.AppContainer,
    val orders: androidx.compose.runtime.MutableState<List<cn.prilavik.chat.data.model.RechargeOrder>>,
    val historySeeded: androidx.compose.runtime.MutableState<Boolean>,
    val payResult: androidx.compose.runtime.MutableState<cn.prilavik.chat.data.model.RechargeCreateResult?>,
) : kotlin.jvm.functions.Function1<cn.prilavik.chat.data.model.RechargeOrder, Unit> {

    /**
     * The expression body must yield Unit to satisfy the Function1 return type.
     */
    public override fun invoke(order: cn.prilavik.chat.data.model.RechargeOrder) =
        rechargeScreenOrderPaid(scope, notifiedOrders, snack, coins, container, orders, historySeeded, payResult, order)
}
