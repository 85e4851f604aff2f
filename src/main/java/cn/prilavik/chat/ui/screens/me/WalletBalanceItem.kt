/*
 * Builds the wallet balance card item and wires its recharge and withdraw actions. Recharge either
 * navigates to the recharge route or shows a snackbar explaining why it is unavailable. Withdraw
 * only sets showWithdraw, leaving the caller to open its withdraw UI.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.prilavik.chat.data.model.WalletInfo
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 钱包页余额卡片 item。 */
@Composable
internal fun LazyItemScope.WalletBalanceItem(
    rechargeEnabled: Boolean,
    withdrawEnabled: Boolean,
    nav: Navigator,
    scope: CoroutineScope,
    wallet: MutableState<WalletInfo?>,
    rechargeOptionsEnabled: MutableState<Boolean>,
    snack: SnackbarHostState,
    showWithdraw: MutableState<Boolean>
) {
    // Two flags control recharge. rechargeEnabled goes to the card, while rechargeOptionsEnabled
    // is read on each tap to choose between navigating and showing the snackbar.
    val onRecharge = remember(nav, scope) {
        {
            if (rechargeOptionsEnabled.value) {
                nav.push(Route.Recharge)
            } else {
                // showSnackbar suspends until the snackbar is dismissed, so it runs in a coroutine
                // rather than blocking the click.
                scope.launch {
                    snack.showSnackbar(rechargeUnavailableReason)
                }
            }
            // Returning Unit keeps the lambda's type as () -> Unit, whichever branch ran.
            Unit
        }
    }
    // Because there are no remember keys, this keeps the showWithdraw holder from the first
    // composition.
    val onWithdraw = remember { { showWithdraw.value = true } }
    // Until a wallet has loaded, wallet.value is null and the card shows a balance of 0.
    WalletBalanceCard(
        coinBalance = wallet.value?.coins ?: 0,
        rechargeEnabled = rechargeEnabled,
        withdrawEnabled = withdrawEnabled,
        onRecharge = onRecharge,
        onWithdraw = onWithdraw
    )
}
