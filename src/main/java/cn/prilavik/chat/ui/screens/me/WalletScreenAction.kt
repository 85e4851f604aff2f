/*
 * Wraps a wallet screen's state holders and coroutine scope in a no-argument function object, so
 * they can be handed around as a () -> Unit callback. Each call forwards everything to
 * walletScreenAction.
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
 * Every field is a reference to shared Compose state or to the scope. Writes made by
 * walletScreenAction show up in any composable that reads those holders and cause it to recompose.
 */
class WalletScreenAction(
    val `$billCache`: SnapshotStateMap<Int, List<WalletTransaction>>,
    val `$scope`: CoroutineScope,
    val `$refreshing`: MutableState<Boolean>,
    val `$billPage`: MutableIntState,
    val `$snackbarHostState`: SnackbarHostState,
    val `$container`: AppContainer,
    val `$wallet`: MutableState<WalletInfo?>,
    val `$error`: MutableState<String?>,
    val `$config`: MutableState<PublicConfig?>,
    val `$rechargeOptionsEnabled`: MutableState<Boolean>,
    val `$withdrawals`: MutableState<List<WithdrawRecord>>,
    val `$pageTxs`: MutableState<List<WalletTransaction>>,
    val `$billLoading`: MutableState<Boolean>,
    val `$billTotal`: MutableIntState,
    val `$billFailed`: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * The arguments follow walletScreenAction's parameter order, not the constructor order. Any
     * change to that signature must keep this call matched, because several parameters share the
     * same type and a swap would still compile.
     */
    override fun invoke() {
        walletScreenAction(`$billCache`, `$scope`, `$refreshing`, `$billPage`, `$snackbarHostState`, `$container`, `$wallet`, `$error`, `$config`, `$rechargeOptionsEnabled`, `$withdrawals`, `$pageTxs`, `$billLoading`, `$billTotal`, `$billFailed`)
        return Unit
    }
}
