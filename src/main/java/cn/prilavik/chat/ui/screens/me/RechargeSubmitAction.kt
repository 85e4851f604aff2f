/*
 * Bundles every state holder that the recharge submit needs into one object, which can be passed
 * where a no-argument callback is expected. Calling it forwards every holder to submitRecharge,
 * along with the coroutine scope and the Android context.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOptions
import cn.prilavik.chat.data.model.RechargeOrder

import kotlinx.coroutines.CoroutineScope

/**
 * Being private, it can only be constructed within this file.
 */
private class RechargeSubmitAction(
    private val scope: CoroutineScope,
    private val submittingState: MutableState<Boolean>,
    private val optionsState: MutableState<RechargeOptions?>,
    private val amountState: MutableState<String>,
    private val inputErrorState: MutableState<String?>,
    private val channelState: MutableState<String>,
    private val container: AppContainer,
    private val payResultState: MutableState<RechargeCreateResult?>,
    private val context: Context,
    private val notifiedOrders: MutableSet<Long>,
    private val snack: SnackbarHostState,
    private val ordersState: MutableState<List<RechargeOrder>>,
    private val historySeededState: MutableState<Boolean>,
    private val coinsState: MutableState<Int>,
) : () -> Unit {
    /**
     * Only the holders are passed, not their current values, so submitRecharge reads the amount,
     * channel and options as they are when the callback fires.
     */
    override fun invoke() {
        submitRecharge(
            scope,
            submittingState,
            optionsState,
            amountState,
            inputErrorState,
            channelState,
            container,
            payResultState,
            context,
            notifiedOrders,
            snack,
            ordersState,
            historySeededState,
            coinsState,
        )
    }
}
