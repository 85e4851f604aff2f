/*
 * Wraps LazyColumn in two list shells: one that asks for the next page when the user scrolls near
 * the end, and one that sits inside PullRefreshBox for pull-to-refresh. In LoadMoreList, a single
 * effect keyed on the list state watches the scroll layout through a snapshot flow. The caller's
 * flags only gate that flow, so a page load starts once each time the list enters the trigger
 * zone.
 */
package cn.prilavik.chat.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/** 距列表末尾还剩几项时开始加载下一页。 */
private const val LOAD_MORE_THRESHOLD = 3

/**
 * 分页列表：滚到接近末尾且 hasMore、未在加载、enabled 时调用一次 [onLoadMore]；
 * 加载中在列表末尾显示 [ListFooter]。
 */
@Composable
fun LoadMoreList(
    hasMore: Boolean,
    loading: Boolean,
    onLoadMore: suspend () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(),
    content: LazyListScope.() -> Unit,
) {
    // The effect below is started once, so it reads the latest flags and callback through these.
    val canLoad = rememberUpdatedState(hasMore && !loading && enabled)
    val loadMore = rememberUpdatedState(onLoadMore)
    LaunchedEffect(listState) {
        // distinctUntilChanged plus the filter pass on only false-to-true edges, so staying in the
        // zone does not call again. collect runs the suspend callback inline, so the next value is
        // not handled until it returns.
        snapshotFlow {
            val info = listState.layoutInfo
            // With nothing visible the index is -1, so the check below stays false.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: with 20 items and a threshold of 3, the value turns true once the last
            // visible index reaches 16. Because canLoad is a State read inside this block, a
            // change of the flags also re-runs it. So when loading ends while the user is still
            // near the end, the value goes from false back to true and asks again.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 1 - LOAD_MORE_THRESHOLD && canLoad.value
        }
            .distinctUntilChanged()
            .filter { it }
            .collect { loadMore.value() }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
    ) {
        content()
        if (loading) {
            // The footer uses a fixed key, and LazyColumn keys must be unique, so items in content
            // must not use this key.
            item(key = "load_more_footer") { ListFooter(true) }
        }
    }
}

/** 下拉刷新 + LazyColumn：[PullRefreshBox] 包一个列表。 */
@Composable
fun PullToRefreshLazyColumn(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    PullRefreshBox(refreshing = refreshing, onRefresh = onRefresh, modifier = modifier) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = contentPadding,
            content = content,
        )
    }
}
