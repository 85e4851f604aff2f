/*
 * Runs the recharge screen's first page load by wrapping loadPage in a loading flag. All screen
 * state holders, the set of already-notified order ids and the snackbar host are passed through
 * unchanged. This lets loadPage update options, channel, balance, orders and the pay result in
 * place.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOptions
import cn.prilavik.chat.data.model.RechargeOrder

internal class RechargeInitialLoad(
    private val loadingState: MutableState<Boolean>,
    private val container: AppContainer,
    private val optionsState: MutableState<RechargeOptions?>,
    private val channelState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val coinsState: MutableState<Int>,
    private val notifiedOrders: MutableSet<Long>,
    private val snack: SnackbarHostState,
    private val ordersState: MutableState<List<RechargeOrder>>,
    private val historySeededState: MutableState<Boolean>,
    private val payResultState: MutableState<RechargeCreateResult?>,
) {
    /**
     * Because loadPage suspends, the flag stays true for the whole load and is reset only after
     * loadPage returns.
     */
    suspend fun load() {
        loadingState.value = true; loadPage(
            container,
            optionsState,
            channelState,
            errorState,
            coinsState,
            notifiedOrders,
            snack,
            ordersState,
            historySeededState,
            payResultState
        ); loadingState.value = false
    }
}
