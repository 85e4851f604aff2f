package cn.prilavik.chat.ui.screens.me

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FavoriteItem
import cn.prilavik.chat.ui.components.ListFooter
import kotlinx.coroutines.CancellationException

/** 收藏列表底部：加载中转圈；没有更多时给出结束文字。 */
@Composable
internal fun BottomLoadingItem(loadingMore: Boolean, hasMore: Boolean) {
    ListFooter(loading = loadingMore, text = if (loadingMore) "加载中…" else if (hasMore) "上滑加载更多" else "没有更多了")
}

/**
 * 按游标分页拉收藏（每页 30 条）：reset 时取第一页替换列表，否则取最后一条之前的一页追加。
 * 列表为空时的失败写进 error（整页错误），已有内容时只提示。
 */
internal suspend fun loadFavorites(
    container: AppContainer,
    snack: SnackbarHostState,
    items: MutableState<List<FavoriteItem>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    reset: Boolean,
) {
    try {
        val before = if (reset || items.value.isEmpty()) null else items.value.last().id
        val page = container.chat.favorites(before = before, limit = 30)
        items.value = if (reset) page.favorites else items.value + page.favorites
        hasMore.value = page.hasMore && page.favorites.isNotEmpty()
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (items.value.isEmpty()) error.value = e.message ?: "加载失败，请稍后重试"
        else snack.showSnackbar(e.message ?: "加载失败")
    }
}
