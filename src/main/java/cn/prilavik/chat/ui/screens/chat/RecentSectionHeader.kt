/*
 * Renders the recent-chats section header as a lazy-list item. Its count text never shows a
 * number: it picks one literal when recentConversations is empty and a different one otherwise.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cn.prilavik.chat.data.model.Conversation

private class RecentSectionHeader(
    private val recentConversations: List<Conversation>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1550304145,
                changed,
                -1,
                "cn.prilavik.chat.ui.screens.chat.ForwardScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ForwardScreen.kt:182)",
            )
        }
        ForwardSectionHeader(
            title = "\u6700\u8fd1\u804a\u5929",
            countText = if (recentConversations.isEmpty()) "\u6682\u65e0\u6700\u8fd1\u804a\u5929" else "\u7f6e\u9876\u4f18\u5148",
            composer = composer,
            `$changed` = 0x6,
            `$default` = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
