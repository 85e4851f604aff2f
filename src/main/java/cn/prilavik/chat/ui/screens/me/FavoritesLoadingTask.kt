/*
 * A suspend work unit that takes a CoroutineScope and runs the first-page load. It brackets
 * loadFavorites with the loading flag, which also blocks load-more while it is set.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FavoriteItem
import kotlinx.coroutines.CoroutineScope

/**
 * 收藏列表 — 首屏加载协程工作单元: 置 loading, 重新加载第一页, 结束后复位 loading.
 */
internal class FavoritesLoadingTask(
    private val loading: MutableState<Boolean>,
    private val container: AppContainer,
    private val snack: SnackbarHostState,
    private val items: MutableState<List<FavoriteItem>>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        // reset = true asks for the first page; hasMore and error are handed to loadFavorites
        // along with the list.
        loadFavorites(container, snack, items, hasMore, error, reset = true)
        loading.value = false
    }
}
