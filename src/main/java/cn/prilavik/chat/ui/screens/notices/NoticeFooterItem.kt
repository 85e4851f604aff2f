/*
 * Draws the notice list footer in one of three states: a spinner while a page loads, a tappable
 * "load more" row while more pages exist, or a plain end footer. A tap launches a coroutine in the
 * supplied scope that raises loadingMore, hands the shared notice lists, paging flag, snackbar and
 * error state to loadMore, then lowers the flag.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.ui.components.ListFooter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NoticeFooterItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val serverNotices: MutableState<List<Notice>>,
    private val notices: MutableState<List<Notice>>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // loadingMore is checked first, so the spinner shows even when hasMore is also true.
        when {
            loadingMore.value -> ListFooter(loading = true)
            hasMore.value -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Taps are ignored while a load is already flagged as running.
                            if (!loadingMore.value) {
                                scope.launch {
                                    // Raising the flag recomposes this footer into the spinner
                                    // branch.
                                    loadingMore.value = true
                                    loadMore(container, snack, serverNotices, notices, hasMore, error)
                                    // Lowering the flag lets the footer show the load-more row or
                                    // the end footer again, depending on hasMore after loadMore
                                    // returns.
                                    loadingMore.value = false
                                }
                            }
                        }
                ) {
                    ListFooter(loading = false, text = "加载更多")
                }
            }
            else -> ListFooter(loading = false)
        }
    }
}
