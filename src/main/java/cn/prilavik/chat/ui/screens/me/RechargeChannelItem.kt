/*
 * Renders the payment channel picker for a lazy list item from shared state, and disables it while
 * a submit is in progress.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.prilavik.chat.data.model.RechargeOptions

internal class RechargeChannelItem(
    private val optionsState: MutableState<RechargeOptions?>,
    private val channelState: MutableState<String>,
    private val submittingState: MutableState<Boolean>,
    private val inputErrorState: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        val options = optionsState.value
        val channel = channelState.value
        val enabled = !submittingState.value
        // Picking a channel writes the shared channel state and clears the shared input error,
        // which the amount card also sets, so that error stops showing after a channel change.
        val onChannelChange: (String) -> Unit = remember {
            {
                channelState.value = it
                inputErrorState.value = null
            }
        }
        RechargeChannelCard(
            options = options,
            selectedChannel = channel,
            enabled = enabled,
            onChannelChange = onChannelChange,
        )
    }
}
