/*
 * Renders the group-chat section header as a lazy-list item, with the number of groups followed by
 * a suffix literal as its count text.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cn.prilavik.chat.data.model.Conversation

private class GroupsSectionHeader(
    private val groups: List<Conversation>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1829237232,
                changed,
                -1,
                "cn.prilavik.chat.ui.screens.chat.ForwardScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ForwardScreen.kt:238)",
            )
        }
        ForwardSectionHeader(
            title = "\u7fa4\u804a",
            countText = groups.size.toString() + " \u4e2a",
            composer = composer,
            `$changed` = 0x6,
            `$default` = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
