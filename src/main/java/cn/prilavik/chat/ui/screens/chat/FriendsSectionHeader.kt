/*
 * Renders the friends section header as a lazy-list item. Its count text shows a fixed failure
 * literal whenever loadingError holds a value, and otherwise the friend count followed by a suffix
 * literal. Both states are read during composition, so a change to either recomposes the header.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cn.prilavik.chat.data.model.Friend

private class FriendsSectionHeader(
    private val loadingError: MutableState<String?>,
    private val friends: MutableState<List<Friend>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                874165401,
                changed,
                -1,
                "cn.prilavik.chat.ui.screens.chat.ForwardScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ForwardScreen.kt:206)",
            )
        }
        ForwardSectionHeader(
            title = "\u597d\u53cb",
            countText = if (loadingError.value != null) "\u52a0\u8f7d\u5931\u8d25" else friends.value.size.toString() + " \u4f4d",
            composer = composer,
            `$changed` = 0x6,
            `$default` = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
