/*
 * Runs the reload that follows a withdrawal submission. It refreshes the wallet summary and
 * withdrawal list, resets the bill view to page 1 from an empty cache, and then confirms with a
 * snackbar.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.WalletInfo
import cn.prilavik.chat.data.model.WalletTransaction
import cn.prilavik.chat.data.model.WithdrawRecord

internal suspend fun walletWithdrawSubmit(
    `$snackbarHostState`: SnackbarHostState,
    `$container`: AppContainer,
    `$wallet`: MutableState<WalletInfo?>,
    `$error`: MutableState<String?>,
    `$config`: MutableState<PublicConfig?>,
    `$rechargeOptionsEnabled`: MutableState<Boolean>,
    `$withdrawals`: MutableState<List<WithdrawRecord>>,
    `$billCache`: SnapshotStateMap<Int, List<WalletTransaction>>,
    `$pageTxs`: MutableState<List<WalletTransaction>>,
    `$billLoading`: MutableState<Boolean>,
    `$billTotal`: MutableIntState,
    `$billPage`: MutableIntState,
    `$billFailed`: MutableState<Boolean>,
) {
    // The wallet reload runs before the bills, so the balance and withdrawal list update first.
    // Unlike walletRefreshAction, no loading or refreshing flag is set here.
    walletScreenLoad(`$container`, `$snackbarHostState`, `$wallet`, `$error`, `$config`, `$rechargeOptionsEnabled`, `$withdrawals`)
    // Always reloads bill page 1, whatever billPage was. Like refresh, billCache is cleared first,
    // so pages cached before the withdrawal are fetched again.
    `$billCache`.clear()
    walletScreenLoadBill(`$billCache`, `$container`, `$snackbarHostState`, `$pageTxs`, `$billLoading`, `$billTotal`, `$billPage`, `$billFailed`, 1)
    // showSnackbar suspends until the message is dismissed or times out, so this function returns
    // only after the confirmation has gone.
    `$snackbarHostState`.showSnackbar("提现申请已提交")
}
