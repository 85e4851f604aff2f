/*
 * Shows the coin balance and recharge options header for a lazy list item, reading both from
 * shared state so it recomposes when either holder changes.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.RechargeOptions

internal class RechargeBalanceHeaderItem(
    private val coinsState: MutableState<Int>,
    private val optionsState: MutableState<RechargeOptions?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        RechargeBalanceHeader(
            coinBalance = coinsState.value,
            options = optionsState.value,
        )
    }
}
