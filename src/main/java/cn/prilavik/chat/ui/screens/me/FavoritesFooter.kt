/*
 * Renders the list footer from two shared states: the spinner follows loadingMore, and the text
 * follows hasMore.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.ui.components.ListFooter

/**
 * 收藏列表 — 列表底部加载提示; 没有更多数据时显示 "没有更多了".
 */
internal class FavoritesFooter(
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // While more pages remain, an empty label is passed.
        ListFooter(
            loadingMore.value,
            if (hasMore.value) "" else "没有更多了",
        )
    }
}
