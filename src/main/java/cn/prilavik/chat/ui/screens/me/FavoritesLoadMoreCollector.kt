/*
 * Turns scroll positions into next-page requests. The requests are gated by the same loading,
 * loadingMore and hasMore states that the first-page load and the footer share.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FavoriteItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收藏列表 — 滚动到底部时触发下一页 `load-more`.
 *
 * 触发条件: 当前位置距离末尾 ≤ 2 项 + 不在加载 + 还有更多 + 数据非空 ⇒ 拉下一页.
 */
internal class FavoritesLoadMoreCollector(
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val items: MutableState<List<FavoriteItem>>,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val error: MutableState<String?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items, positions 18 and above trigger a load; an empty list never does.
        if (!loading.value && !loadingMore.value && hasMore.value &&
            items.value.isNotEmpty() && value >= items.value.size - 2
        ) {
            loadingMore.value = true
            loadFavorites(container, snack, items, hasMore, error, reset = false)
            // emit only returns after the page load, so this collector fetches one page at a time.
            loadingMore.value = false
        }
    }
}
