/*
 * Builds the wallet screen's scrollable list inside a Box. WalletPullRefreshContent remembers a
 * LazyListScope builder and hands it to a LazyColumn, and buildWalletItems emits keyed items in a
 * fixed order: balance, optional month stats, bill header, one bill-state item, an optional pager,
 * the withdrawal section when withdrawing is enabled, and a last item. The caller owns the state
 * holders (pageTxs, billPage, billCache, billLoading and others) and passes them down, so every
 * item reads and writes the same values.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.WalletInfo
import cn.prilavik.chat.data.model.WalletTransaction
import cn.prilavik.chat.data.model.WithdrawRecord
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.Orange

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BoxScope.WalletPullRefreshContent(
    listState: LazyListState,
    rechargeEnabled: Boolean,
    withdrawEnabled: Boolean,
    nav: Navigator,
    scope: CoroutineScope,
    monthStats: MonthStats?,
    transactions: List<WalletTransaction>,
    pageCount: Int,
    container: AppContainer,
    billsHeaderIndex: Int,
    wallet: MutableState<WalletInfo?>,
    rechargeOptionsEnabled: MutableState<Boolean>,
    snack: SnackbarHostState,
    showWithdraw: MutableState<Boolean>,
    pageTxs: MutableState<List<WalletTransaction>>,
    billTotal: MutableIntState,
    billPage: MutableIntState,
    billLoading: MutableState<Boolean>,
    billFailed: MutableState<Boolean>,
    billCache: SnapshotStateMap<Int, List<WalletTransaction>>,
    withdrawals: MutableState<List<WithdrawRecord>>,
    withdrawalsExpanded: MutableState<Boolean>
) {
    // The builder is rebuilt only when one of these plain values changes. The holders are not keys
    // because they stay the same objects; their .value reads happen while the builder runs, so
    // changes to them still reach the list without a new lambda.
    val content: LazyListScope.() -> Unit = remember(rechargeEnabled, withdrawEnabled, nav, scope, monthStats, transactions, pageCount, container, listState, billsHeaderIndex) {
        {
            buildWalletItems(monthStats, pageCount, withdrawEnabled, rechargeEnabled, nav, scope, wallet, rechargeOptionsEnabled, snack, showWithdraw, transactions, pageTxs, billTotal, billPage, billLoading, billFailed, container, billCache, listState, billsHeaderIndex, withdrawals, withdrawalsExpanded)
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, content = content)
}

private fun LazyListScope.buildWalletItems(
    monthStats: MonthStats?,
    pageCount: Int,
    withdrawEnabled: Boolean,
    rechargeEnabled: Boolean,
    nav: Navigator,
    scope: CoroutineScope,
    wallet: MutableState<WalletInfo?>,
    rechargeOptionsEnabled: MutableState<Boolean>,
    snack: SnackbarHostState,
    showWithdraw: MutableState<Boolean>,
    transactions: List<WalletTransaction>,
    pageTxs: MutableState<List<WalletTransaction>>,
    billTotal: MutableIntState,
    billPage: MutableIntState,
    billLoading: MutableState<Boolean>,
    billFailed: MutableState<Boolean>,
    container: AppContainer,
    billCache: SnapshotStateMap<Int, List<WalletTransaction>>,
    listState: LazyListState,
    billsHeaderIndex: Int,
    withdrawals: MutableState<List<WithdrawRecord>>,
    withdrawalsExpanded: MutableState<Boolean>
) {
    // Fixed string keys let LazyColumn match items across rebuilds, so scroll position and item
    // state survive when an optional item such as month stats appears or disappears.
    item(key = "wallet-balance") { WalletBalanceItem(rechargeEnabled, withdrawEnabled, nav, scope, wallet, rechargeOptionsEnabled, snack, showWithdraw) }
    if (monthStats != null) {
        item(key = "wallet-month-stats") { MonthStatsItem(monthStats) }
    }
    item(key = "wallet-bills-title") { BillHeaderItem(transactions, pageCount, pageTxs, billTotal, billPage) }
    val bills = pageTxs.value
    // Branch order matters. An empty page while loading shows the loading item first. The empty
    // item appears only when the total is zero and nothing failed. Any other empty page falls
    // through to the retry item; for example, bills empty, loading false, total 25 and failed
    // false gives the retry item.
    when {
        bills.isEmpty() && billLoading.value -> item(key = "wallet-bills-loading", content = lambda1)
        bills.isEmpty() && billTotal.intValue == 0 && !billFailed.value -> item(key = "wallet-bills-empty", content = lambda2)
        bills.isEmpty() -> item(key = "wallet-bills-error") { RetryBillItem(scope, container, billFailed, billPage, billCache, snack, pageTxs, billLoading, billTotal) }
        else -> {
            item(key = "wallet-bills-list") { with(TransactionListItem(pageTxs)) { invoke() } }
            // The pager is added only when there is more than one page, so a single page shows the
            // list alone.
            if (pageCount > 1) item(key = "wallet-bills-pager") { with(BillPagerItem(pageCount, scope, listState, billsHeaderIndex, billPage, billCache, pageTxs, billLoading)) { invoke() } }
        }
    }

    if (withdrawEnabled) {
        item(key = "wallet-withdraw-title") { with(WithdrawRecordsHeader(withdrawals)) { invoke() } }
        if (withdrawals.value.isEmpty()) {
            item(key = "wallet-withdraw-empty", content = lambda3)
        } else {
            item(key = "wallet-withdraw-list") {
                // Because expanded is read inside this item's content, toggling it recomposes this
                // card rather than the list's item set.
                val expanded = withdrawalsExpanded.value
                // Collapsed view shows only the first three withdrawals.
                val display = if (expanded) withdrawals.value else { withdrawals.value.take(3) }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(CardWhite),
                ) {
                    // The second argument is false only for the last displayed row, so that row is
                    // not treated like the ones above it.
                    display.forEachIndexed { index, record -> WithdrawRecordRow(record, index != display.lastIndex) }
                    // The toggle text shows when there are more than three records or while
                    // expanded. With five records collapsed, three rows appear followed by text
                    // containing 5. With two records, no toggle appears.
                    if (withdrawals.value.size > 3 || expanded) {
                        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Divider)
                        // Remembered without keys, because the lambda only flips the same
                        // withdrawalsExpanded holder, which stays the same object across
                        // recompositions.
                        val toggleWithdrawals = remember { { withdrawalsExpanded.value = !withdrawalsExpanded.value } }
                        Text(
                            text = if (expanded) "收起" else "展开全部 ${withdrawals.value.size} 笔",
                            modifier = Modifier.fillMaxWidth().clickable(onClick = toggleWithdrawals).padding(horizontal = 16.dp, vertical = 12.dp),
                            color = Orange, fontSize = 12.sp, fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }

    // This last item has no key, so LazyColumn identifies it by its position in the list.
    item(content = lambda4)
}
