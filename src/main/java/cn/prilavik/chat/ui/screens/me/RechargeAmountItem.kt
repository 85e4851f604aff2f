/*
 * Renders the recharge amount card for a lazy list item from shared MutableState holders, reading
 * amount, options, error and the submitting flag on each composition and writing back through two
 * remembered callbacks. Typed input and preset picks both update the amount; typed input may set
 * the cap error, while a preset pick always clears it.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.prilavik.chat.data.model.RechargeOptions

internal class RechargeAmountItem(
    private val amountState: MutableState<String>,
    private val optionsState: MutableState<RechargeOptions?>,
    private val inputErrorState: MutableState<String?>,
    private val submittingState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        val amount = amountState.value
        val options = optionsState.value
        val inputError = inputErrorState.value
        val enabled = !submittingState.value
        // The cap test parses the trimmed raw text, not the normalized value: "1500000" gives
        // 1.5e6, which is over 1_000_000 and sets the error, while "abc" parses to null and clears
        // it.
        val onAmountChange: (String) -> Unit = remember {
            { raw ->
                amountState.value = normalizeAmountInput(raw)
                // Flag amounts above the single-recharge cap
                val n = raw.trim().toDoubleOrNull()
                inputErrorState.value = if (n != null && n > 1_000_000) "单笔最高充值 1000000 元" else null
            }
        }
        val onPresetPick: (Int) -> Unit = remember {
            { value ->
                amountState.value = value.toString()
                inputErrorState.value = null
            }
        }
        RechargeAmountCard(
            amount = amount,
            options = options,
            inputError = inputError,
            enabled = enabled,
            onAmountChange = onAmountChange,
            onPresetPick = onPresetPick,
        )
    }
}
