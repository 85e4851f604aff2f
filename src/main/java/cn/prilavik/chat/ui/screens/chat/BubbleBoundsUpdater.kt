/*
 * Callback object that writes each reported IntRect into the shared bubble-bounds state, replacing
 * any earlier value.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntRect

internal class BubbleBoundsUpdater(
    private val bubbleBounds: MutableState<IntRect?>
) : (IntRect) -> Unit {
    override fun invoke(p1: IntRect) {
        bubbleBounds.value = p1
    }
}
