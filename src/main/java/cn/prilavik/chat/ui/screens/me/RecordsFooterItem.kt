/*
 * Footer row of the invite records list. It reads shared MutableState, so it recomposes when the
 * records, loading flag or paging flag change.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.model.InviteRecord
import cn.prilavik.chat.ui.components.ListFooter

// 记录区尾：加载更多 / 没有更多了。空列表 → 不渲染。
class RecordsFooterItem(
    private val records: MutableState<List<InviteRecord>>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        if (records.value.isEmpty()) return
        // The no-more message appears only once hasMore is false. loadingMore is passed straight
        // through as ListFooter's first argument.
        ListFooter(loadingMore.value, if (hasMore.value) "" else "没有更多了")
    }
}
