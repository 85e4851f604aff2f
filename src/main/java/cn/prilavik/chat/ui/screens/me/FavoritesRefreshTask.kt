/*
 * Uses the same bracket as the first-page load but with the refreshing flag. The load-more
 * collector does not check refreshing, so a pull-to-refresh does not gate it.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FavoriteItem
import kotlinx.coroutines.CoroutineScope

/**
 * 收藏列表 — 下拉刷新协程工作单元: 置 refreshing, 重新加载第一页, 结束后复位 refreshing.
 */
internal class FavoritesRefreshTask(
    private val refreshing: MutableState<Boolean>,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val items: MutableState<List<FavoriteItem>>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        refreshing.value = true
        // reset = true reloads from the first page, which is the same call the first-page load
        // makes.
        loadFavorites(container, snack, items, hasMore, error, reset = true)
        refreshing.value = false
    }
}
