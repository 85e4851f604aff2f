/*
 * Renders one group search result inside a lazy list. The class captures the result list, a
 * conversations state and the navigator; invoke picks the group at the given index, builds its
 * click handler and draws the row with an indented divider below it.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupSearchInfo
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.divider

/** Item content for the group section. Receives items, conversationsState, and nav explicitly. */
class SearchGroupItemContent(
    private val items: List<GroupSearchInfo>,
    private val conversationsDelegate: State<List<Conversation>>,
    private val nav: Navigator,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items, otherwise the lookup throws.
        val group = items[idx]
        // Click action is remembered per conversations state, group and navigator
        val onClick = remember(conversationsDelegate, group, nav) {
            // The State object, not its current list, is passed and used as a key.
            GroupClick(group, nav, conversationsDelegate)
        }
        GroupSearchRow(group, onClick)
        // 群组分隔线
        HorizontalDivider(
            modifier = Modifier.padding(start = 68.dp), thickness = 0.5.dp,
            color = divider
        )
    }
}
