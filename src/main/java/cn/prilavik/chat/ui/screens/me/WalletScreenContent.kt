/*
 * Chooses what the wallet screen body shows inside the scaffold padding: a loading indicator, an
 * error view with a retry action, or the pull-to-refresh wallet content. All state lives in
 * snapshot holders passed in by the caller, so this class keeps nothing of its own and rereads
 * those values on each recomposition. Retry and refresh start suspend actions in the supplied
 * coroutine scope instead of blocking composition, and both actions write back into the same
 * holders the content reads.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.WalletInfo
import cn.prilavik.chat.data.model.WalletTransaction
import cn.prilavik.chat.data.model.WithdrawRecord
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.bg

import kotlinx.coroutines.launch

/** Scaffold 内容：加载/错误/正文与流水回调。 */
internal class WalletScreenContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: AppContainer,
    private val loading: MutableState<Boolean>,
    private val wallet: MutableState<WalletInfo?>,
    private val error: MutableState<String?>,
    private val snack: SnackbarHostState,
    private val config: MutableState<PublicConfig?>,
    private val rechargeOptionsEnabled: MutableState<Boolean>,
    private val withdrawals: MutableState<List<WithdrawRecord>>,
    private val refreshing: MutableState<Boolean>,
    private val billCache: SnapshotStateMap<Int, List<WalletTransaction>>,
    private val billPage: MutableIntState,
    private val pageTxs: MutableState<List<WalletTransaction>>,
    private val billLoading: MutableState<Boolean>,
    private val billTotal: MutableIntState,
    private val billFailed: MutableState<Boolean>,
    private val listState: LazyListState,
    private val rechargeEnabled: Boolean,
    private val withdrawEnabled: Boolean,
    private val nav: Navigator,
    private val monthStats: MonthStats,
    private val transactions: List<WalletTransaction>,
    private val pageCount: Int,
    private val billsHeaderIndex: Int,
    private val showWithdraw: MutableState<Boolean>,
    private val withdrawalsExpanded: MutableState<Boolean>,
) {
    /**
     * The operator form lets the caller use an instance like a composable function, passing the
     * scaffold's inner padding.
     */
    @Composable
    operator fun invoke(
        padding: PaddingValues,
    ) {
        // Padding comes before background in the chain, so the bg color fills only the padded
        // area, not the part under the scaffold bars.
        Box(
            modifier = Modifier.fillMaxSize().padding(padding).background(bg),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters: loading and error replace the content only while wallet is null. For
            // example, loading true with a wallet already loaded falls through to the else branch,
            // so existing content stays visible during a reload.
            when {
                loading.value && wallet.value == null -> LoadingState()
                // error.value is read again here, and the fallback keeps the message non-null if
                // the value changes between the check and this read.
                error.value != null && wallet.value == null -> ErrorState(error.value ?: "加载失败", {
                    // The retry action gets no bill paging state or cache, so only the wallet,
                    // config and withdrawal holders are passed for it to update.
                    scope.launch { walletLoadAction(loading, container, snack, wallet, error, config, rechargeOptionsEnabled, withdrawals) }
                })
                else -> PullRefreshBox(
                    refreshing = refreshing.value,
                    onRefresh = { scope.launch { walletRefreshAction(billCache, refreshing, container, snack, wallet, error, config, rechargeOptionsEnabled, withdrawals, billPage, pageTxs, billLoading, billTotal, billFailed) } },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Arguments are positional, so their order must match
                    // WalletPullRefreshContent's parameters; several share a type and would
                    // compile if swapped.
                    WalletPullRefreshContent(
                        listState, rechargeEnabled, withdrawEnabled, nav, scope, monthStats, transactions, pageCount, container, billsHeaderIndex, wallet, rechargeOptionsEnabled, snack, showWithdraw,
                        pageTxs, billTotal, billPage, billLoading, billFailed, billCache, withdrawals, withdrawalsExpanded,
                    )
                }
            }
        }
    }
}
