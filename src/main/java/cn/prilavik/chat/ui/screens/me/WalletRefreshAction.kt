/*
 * Reloads the whole wallet screen in a fixed order. It raises the refreshing flag, drops every
 * cached bill page, reloads the wallet summary and then the bill page the user is on, and lowers
 * the flag. Page state, cache and totals are shared with walletScreenLoadBill through the passed
 * holders.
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

internal suspend fun walletRefreshAction(
    `$billCache`: SnapshotStateMap<Int, List<WalletTransaction>>,
    `$refreshing`: MutableState<Boolean>,
    `$container`: AppContainer,
    `$snackbarHostState`: SnackbarHostState,
    `$wallet`: MutableState<WalletInfo?>,
    `$error`: MutableState<String?>,
    `$config`: MutableState<PublicConfig?>,
    `$rechargeOptionsEnabled`: MutableState<Boolean>,
    `$withdrawals`: MutableState<List<WithdrawRecord>>,
    `$billPage`: MutableIntState,
    `$pageTxs`: MutableState<List<WalletTransaction>>,
    `$billLoading`: MutableState<Boolean>,
    `$billTotal`: MutableIntState,
    `$billFailed`: MutableState<Boolean>,
) {
    setWalletScreenRefreshing(`$refreshing`, true)
    // The cache is cleared before any fetch, so every bill page is loaded again instead of being
    // taken from the cache.
    `$billCache`.clear()
    walletScreenLoad(`$container`, `$snackbarHostState`, `$wallet`, `$error`, `$config`, `$rechargeOptionsEnabled`, `$withdrawals`)
    // The page is read after the wallet load, so the current page is kept. For example, if
    // billPage is 3, page 3 is reloaded; the withdraw path always goes back to page 1.
    val page = getWalletScreenBillPage(`$billPage`)
    walletScreenLoadBill(`$billCache`, `$container`, `$snackbarHostState`, `$pageTxs`, `$billLoading`, `$billTotal`, `$billPage`, `$billFailed`, page)
    setWalletScreenRefreshing(`$refreshing`, false)
}
