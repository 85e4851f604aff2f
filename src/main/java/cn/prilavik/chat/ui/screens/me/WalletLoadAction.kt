/*
 * Sets the loading flag to true, runs walletScreenLoad to fill the wallet, error, config,
 * recharge-option and withdrawal states, then sets the flag back to false.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.WalletInfo
import cn.prilavik.chat.data.model.WithdrawRecord
import androidx.compose.material3.SnackbarHostState

internal suspend fun walletLoadAction(
    `$loading`: MutableState<Boolean>,
    `$container`: AppContainer,
    `$snackbarHostState`: SnackbarHostState,
    `$wallet`: MutableState<WalletInfo?>,
    `$error`: MutableState<String?>,
    `$config`: MutableState<PublicConfig?>,
    `$rechargeOptionsEnabled`: MutableState<Boolean>,
    `$withdrawals`: MutableState<List<WithdrawRecord>>,
) {
    setWalletScreenLoading(`$loading`, true)
    walletScreenLoad(`$container`, `$snackbarHostState`, `$wallet`, `$error`, `$config`, `$rechargeOptionsEnabled`, `$withdrawals`)
    // This runs only after the suspending walletScreenLoad returns, so the flag stays set for the
    // whole load.
    setWalletScreenLoading(`$loading`, false)
}
