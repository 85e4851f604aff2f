/*
 * Repeatedly checks the payment status while the coroutine is active and auto polling is on. Every
 * check passes false to mark it as automatic.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Checks the payment every 3 seconds while auto polling stays enabled.
internal suspend fun CoroutineScope.pollRechargePayment(
    result: RechargeCreateResult,
    onPaid: (RechargeOrder) -> Unit,
    statusText: MutableState<String?>,
    container: AppContainer,
    autoPolling: MutableState<Boolean>,
) {
    // autoPolling is read once per round. Turning it off during a delay still lets that round's
    // check run.
    while (isActive && autoPolling.value) {
        // The wait comes first, so there is no check right at start.
        delay(3000L)
        rechargePayDialogCheckOnce(result, onPaid, statusText, container, autoPolling, false)
    }
}
