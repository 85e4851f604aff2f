/*
 * Repeats a bill request for the page currently selected by handing every shared state holder to
 * walletScreenLoadBill. It adds no state of its own, and loading, caching and error reporting all
 * happen inside that call.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.WalletTransaction

/** 账单加载失败后：按当前页重试请求一次。 */
internal suspend fun retryBillLoad(
    billPage: MutableIntState,
    billCache: SnapshotStateMap<Int, List<WalletTransaction>>,
    container: AppContainer,
    snack: SnackbarHostState,
    pageTxs: MutableState<List<WalletTransaction>>,
    billLoading: MutableState<Boolean>,
    billTotal: MutableIntState,
    billFailed: MutableState<Boolean>
) {
    // The page number is read once, at call time, so the retry targets the page that was showing
    // when the user tapped, even though billPage itself is passed along too.
    val page = billPage.intValue
    walletScreenLoadBill(
        cache = billCache,
        container = container,
        snack = snack,
        pageTxs = pageTxs,
        billLoading = billLoading,
        billTotal = billTotal,
        billPage = billPage,
        billFailed = billFailed,
        page = page
    )
}
