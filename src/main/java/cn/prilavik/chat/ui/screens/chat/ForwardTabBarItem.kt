/*
 * Renders a lazy-list item holding the forward tab bar, bound to a shared tab state. Each
 * composition reads the current tab from that state, which subscribes the item to tab changes. It
 * then passes the tab and a remembered setter to ForwardTabBar, so choosing a tab writes the state
 * and recomposes this item.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class ForwardTabBarItem(
    private val tabState: MutableState<ForwardTab>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Skips the whole group and keeps the previous output only when the masked flags equal
        // 0x10 and the composer allows skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1989047430,
                changed,
                -1,
                "cn.prilavik.chat.ui.screens.chat.ForwardScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ForwardScreen.kt:201)",
            )
        }
        val tab by tabState
        // Keep the same tab-change callback across recompositions
        composer.startReplaceableGroup(353910834)
        var remembered = composer.rememberedValue()
        // Has no keys, so the setter is built once on first composition and the same instance is
        // returned afterwards, giving ForwardTabBar an unchanged callback.
        if (remembered == Composer.Empty) {
            val writeTab: (ForwardTab) -> Unit = { newTab -> tabState.value = newTab }
            remembered = writeTab
            composer.updateRememberedValue(writeTab)
        }
        @Suppress("UNCHECKED_CAST")
        val onTabChange = remembered as (ForwardTab) -> Unit
        composer.endReplaceableGroup()
        ForwardTabBar(
            tab = tab,
            onTabChange = onTabChange,
            composer = composer,
            `$changed` = 48,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
