/*
 * Shows a small grey placeholder line in the notice list, with wording chosen by the current
 * notice filter (all, pending or handled).
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.ui.theme.textSecondary

private class NoticeEmptyItem(
    private val filterState: MutableState<NoticeFilter>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the state's value during composition subscribes this item, so a filter change
        // recomposes it with the matching message.
        val filter = filterState.value
        Text(
            when (filter) {
                NoticeFilter.All -> "暂无群聊通知"
                NoticeFilter.Pending -> "没有待处理的通知"
                NoticeFilter.Handled -> "没有已处理的通知"
            },
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            color = textSecondary, fontSize = 12.sp
        )
    }
}
