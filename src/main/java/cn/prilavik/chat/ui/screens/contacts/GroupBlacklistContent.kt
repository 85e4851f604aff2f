/*
 * Shows a group's blacklist as one scrolling list inside a box: a header, then either an
 * empty-state card or one row per entry, then a bottom hint. The caller owns the three state
 * holders, which are passed through unchanged so the header and rows read and write the same
 * entries, pending removal id and confirmation target.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.data.model.GroupBlacklistEntry

@Composable
fun BoxScope.GroupBlacklistContent(
    entries: MutableState<List<GroupBlacklistEntry>>,
    removingId: MutableState<Long?>,
    removeConfirm: MutableState<GroupBlacklistEntry?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            horizontal = 14.dp,
            vertical = 12.dp,
        ),
    ) {
        // Fixed string keys cannot clash with the Long userId keys used for the rows.
        item(key = "blacklist-header") {
            BlacklistHeader(entries)
        }
        when {
            // Rows are keyed by userId, so two entries sharing a userId would make the lazy list
            // throw on a duplicate key.
            entries.value.isEmpty() -> {
                item(key = "blacklist-empty") { BlacklistEmptyCard() }
            }
            else -> items(
                items = entries.value,
                key = { it.userId },
            ) { entry ->
                GroupBlacklistItem(
                    entry = entry,
                    removingId = removingId,
                    removeConfirm = removeConfirm,
                )
            }
        }
        item(key = "blacklist-bottom") { BlacklistBottomHint() }
    }
}
