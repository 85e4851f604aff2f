/*
 * Draws one chat search result in a lazy list. The item at the given index becomes a chat search
 * row that opens its conversation on click, followed by an inset divider.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.divider

class SearchChatRowItem<T>(
    private val items: List<T>,
    private val nav: Navigator,
) {
    @Composable
    operator fun invoke(
                            it: LazyItemScope,
                            index: Int,
    ) {
                            // The list must hold Conversation items, because any other type throws
                            // ClassCastException here.
                            val c = items[index] as Conversation
                            // Keyed on nav and c, so the click action is rebuilt only when either
                            // of them changes.
                            ChatSearchRow(c, onClick = remember(nav, c) { OpenConversationAction(nav, c) })
                            HorizontalDivider(modifier = Modifier.padding(start = 68.dp), thickness = 0.5.dp, color = divider)
    }
}
