/*
 * Stores the wallet screen's scope and state holders in a () -> Unit object. Calling it runs
 * walletScreenContentAction against those same holders, so the content callback and the screen
 * read and write one shared set of state.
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
import kotlinx.coroutines.CoroutineScope

/**
 * The holders are only referenced, not copied, so repeated invocations all act on the live state.
 * The MutableIntState fields hold the bill page number and the total.
 */
class WalletScreenContentAction(
    val `$scope`: CoroutineScope,
    val `$billCache`: SnapshotStateMap<Int, List<WalletTransaction>>,
    val `$refreshing`: MutableState<Boolean>,
    val `$container`: AppContainer,
    val `$snackbarHostState`: SnackbarHostState,
    val `$wallet`: MutableState<WalletInfo?>,
    val `$error`: MutableState<String?>,
    val `$config`: MutableState<PublicConfig?>,
    val `$rechargeOptionsEnabled`: MutableState<Boolean>,
    val `$withdrawals`: MutableState<List<WithdrawRecord>>,
    val `$billPage`: MutableIntState,
    val `$pageTxs`: MutableState<List<WalletTransaction>>,
    val `$billLoading`: MutableState<Boolean>,
    val `$billTotal`: MutableIntState,
    val `$billFailed`: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * The scope is passed first, matching walletScreenContentAction's signature. Reordering any of
     * the same-typed arguments would compile but would write to the wrong state.
     */
    override fun invoke() {
        walletScreenContentAction(`$scope`, `$billCache`, `$refreshing`, `$container`, `$snackbarHostState`, `$wallet`, `$error`, `$config`, `$rechargeOptionsEnabled`, `$withdrawals`, `$billPage`, `$pageTxs`, `$billLoading`, `$billTotal`, `$billFailed`)
        return Unit
    }
}
