/*
 * Runs a single manual payment check and then clears the checking flag, so the caller can allow
 * another check.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOrder

internal suspend fun checkRechargePayOnceAndRelease(
    result: RechargeCreateResult,
    onPaid: (RechargeOrder) -> Unit,
    statusText: MutableState<String?>,
    container: AppContainer,
    autoPolling: MutableState<Boolean>,
    checking: MutableState<Boolean>,
) {
    // true marks this as a manual check; the polling loop passes false.
    rechargePayDialogCheckOnce(result, onPaid, statusText, container, autoPolling, true)
    // This runs only if the check returns normally. An exception or a cancellation leaves checking
    // set.
    checking.value = false
}
