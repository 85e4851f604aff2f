/*
 * Draws the recharge submit button and its arrival note as one lazy-list item, and passes each
 * click to submitRecharge with all the shared state this object was built with. That state lives
 * in MutableState holders owned by the caller, so submitRecharge and this UI read and write the
 * same values. Reading submitting.value during composition ties the button's label, enabled flag
 * and loading state to that flag, so the button recomposes each time it changes.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.RechargeCreateResult
import cn.prilavik.chat.data.model.RechargeOptions
import cn.prilavik.chat.data.model.RechargeOrder
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.theme.textSecondary

import kotlinx.coroutines.CoroutineScope

/** 确认充值按钮 + 到账说明。 */
internal class RechargeSubmitContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val context: Context,
    private val notifiedOrders: MutableSet<Long>,
    private val submitting: MutableState<Boolean>,
    private val options: MutableState<RechargeOptions?>,
    private val amountText: MutableState<String>,
    private val inputError: MutableState<String?>,
    private val channel: MutableState<String>,
    private val payResult: MutableState<RechargeCreateResult?>,
    private val snack: SnackbarHostState,
    private val orders: MutableState<List<RechargeOrder>>,
    private val historySeeded: MutableState<Boolean>,
    private val coins: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
            // The submit action is kept across recompositions while these inputs stay the same.
            val onSubmit: () -> Unit = remember(scope, container, context, notifiedOrders) {
                {
                    // Named arguments keep the many same-typed holders from being swapped; for
                    // example, amountText and channel are both MutableState<String>, so a
                    // positional mix-up would still compile.
                    submitRecharge(
                        scope = scope,
                        container = container,
                        context = context,
                        notifiedOrders = notifiedOrders,
                        submitting = submitting,
                        options = options,
                        amountText = amountText,
                        inputError = inputError,
                        channel = channel,
                        payResult = payResult,
                        snack = snack,
                        orders = orders,
                        historySeeded = historySeeded,
                        coins = coins,
                    )
                }
            }
            // While submitting.value is true, the label switches to the in-progress text and the
            // button gets enabled = false and loading = true; when it is false, the button shows
            // the confirm text and accepts taps.
            PrimaryButton(
                text = if (submitting.value) "下单中…" else "确认充值",
                onClick = onSubmit,
                enabled = !submitting.value,
                loading = submitting.value,
            )
            Spacer(Modifier.height(10.dp))
            // Centred across the full width under the button, this note tells the user that a
            // payment which is slow to arrive can be picked up by coming back to this page and
            // refreshing.
            Text(
                "支付完成后自动到账，若长时间未到账可返回本页刷新",
                color = textSecondary,
                fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}
