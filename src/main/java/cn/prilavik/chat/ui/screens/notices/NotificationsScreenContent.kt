/*
 * Draws the body of the notices screen by picking one of four views from state holders owned by
 * the caller. Reading those holders inside invoke lets Compose redraw when reloadNotices,
 * refreshNotices or NotificationsList change them. Retry and pull-to-refresh launch their loads on
 * the given scope.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PullRefreshBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type, so an instance can be passed wherever a padding-taking
 * composable lambda is expected.
 */
internal class NotificationsScreenContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val appState: AppState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notices: MutableState<List<Notice>>,
    private val snack: SnackbarHostState,
    private val serverNotices: MutableState<List<Notice>?>,
    private val hasMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val dialog: MutableState<Pair<String, String>?>,
    private val loadingMore: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Branch order sets priority: loading beats everything, and an error shows only when
            // no notices exist, so error "timeout" with three cached notices still reaches the
            // list.
            when {
                loading.value -> LoadingState()
                error.value != null && notices.value.isEmpty() -> ErrorState(error.value!!) {
                    // Retry hands reloadNotices the loading holder, the one that selects
                    // LoadingState above, while pull-to-refresh passes refreshing to the
                    // PullRefreshBox indicator.
                    scope.launch { reloadNotices(loading, container, appState, snack, serverNotices, notices, hasMore, error) }
                }
                // An empty list with hasMore still true skips the placeholder and reaches the list
                // branch, which receives hasMore and loadingMore.
                notices.value.isEmpty() && !hasMore.value -> PullRefreshBox(
                    refreshing = refreshing.value,
                    onRefresh = { scope.launch { refreshNotices(refreshing, container, appState, snack, serverNotices, notices, hasMore, error) } },
                    modifier = Modifier.fillMaxSize()
                ) { EmptyNotices() }
                else -> PullRefreshBox(
                    refreshing = refreshing.value,
                    onRefresh = { scope.launch { refreshNotices(refreshing, container, appState, snack, serverNotices, notices, hasMore, error) } },
                    modifier = Modifier.fillMaxSize()
                ) {
                    NotificationsList(
                        listState, appState, scope, container, notices, serverNotices, dialog, loadingMore, hasMore, snack, error,
                    )
                }
            }
        }
    }
}
