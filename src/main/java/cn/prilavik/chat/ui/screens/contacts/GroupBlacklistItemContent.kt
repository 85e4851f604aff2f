/*
 * Draws one blacklist row per index. Its removing and enabled flags come from the shared
 * removingId, and a tap writes removeConfirm instead of starting removal itself.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.model.GroupBlacklistEntry

 class GroupBlacklistItemContent(
    private val items: List<GroupBlacklistEntry>,
    private val removingId: MutableState<Long?>,
    private val removeConfirm: MutableState<GroupBlacklistEntry?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index]
        val removing = removingId.value == e.userId
        // busy is true while any id is pending. With removingId 42, row 42 gets removing true, and
        // rows 42 and 7 alike are passed false as the enabled argument.
        val busy = removingId.value != null
        val onRemove: () -> Unit = remember(e) {
            { removeConfirm.value = e }
        }
        BlacklistRow(e, removing, !busy, onRemove)
        Spacer(Modifier.height(8.dp))
    }
}
