/*
 * Shows the wallet's bill-load failure message as a tappable card. A tap clears the failure flag
 * and launches retryBillLoad in the caller's scope. It passes along the same cache, page, list,
 * loading, total and failure holders that the screen reads, so the retry writes its results
 * straight back into shared screen state. The card styling here is built once and then extended
 * with the click handler and the inner padding.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.WalletTransaction
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 钱包页账单加载失败提示 item（点击重试）。 */
@Composable
internal fun LazyItemScope.RetryBillItem(
    scope: CoroutineScope,
    container: AppContainer,
    billFailed: MutableState<Boolean>,
    billPage: MutableIntState,
    billCache: SnapshotStateMap<Int, List<WalletTransaction>>,
    snack: SnackbarHostState,
    pageTxs: MutableState<List<WalletTransaction>>,
    billLoading: MutableState<Boolean>,
    billTotal: MutableIntState
) {
    // The shape is clipped before the background is drawn, so the white fill takes the 18dp
    // rounded corners.
    val cardModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp)
        .clip(RoundedCornerShape(18.dp))
        .background(cardWhite)
    // The lambda is keyed only on scope and container. The other holders are captured as objects,
    // and their values are read when the user taps, not when the lambda is built.
    val onRetry = remember(scope, container) {
        {
            // The flag is cleared before the coroutine starts, so only the outcome of this new
            // attempt can set it again.
            billFailed.value = false
            scope.launch {
                retryBillLoad(
                    billPage,
                    billCache,
                    container,
                    snack,
                    pageTxs,
                    billLoading,
                    billTotal,
                    billFailed
                )
            }
            // Returning Unit makes the lambda a () -> Unit instead of returning the launched Job,
            // which matches clickable's onClick type.
            Unit
        }
    }
    // The click modifier comes before the inner padding, so the padded area also responds to taps.
    Text(
        text = "账单加载失败，点击重试",
        modifier = cardModifier
            .clickable(onClick = onRetry)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        color = orange,
        fontSize = 12.sp
    )
}
