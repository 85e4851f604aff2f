/*
 * Renders the body of a user's moments overlay by choosing one of three views from flags the
 * caller owns, and builds a scrolling list of a profile cover, the moments and a paging footer.
 * Every piece of state arrives as a MutableState or a shared state object. Reading .value inside
 * these composables therefore subscribes them to recomposition, so writes made by launched
 * coroutines or item callbacks redraw this content. Retry and pull-to-refresh launch reloadMoments
 * and refreshMoments in the caller's scope. Each item gets the same scope and states, so comment,
 * reply and image-viewer choices flow back to the caller.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.theme.LocalAppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 用户朋友圈浮层的内容区：加载中、加载失败且无数据、下拉刷新列表三种状态。
 *
 * 状态由调用方持有，这里只读写传入的 [MutableState]。
 */
internal class UserMomentsOverlayContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val user: User,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val moments: MutableState<List<Moment>>,
    private val snack: SnackbarHostState,
    private val hasMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val commentMoment: MutableState<Moment?>,
    private val replyComment: MutableState<MomentComment?>,
    private val viewerUrls: MutableState<List<String>>,
    private val viewerIndex: MutableState<Int>,
    private val loadingMore: MutableState<Boolean>,
) {
    /**
     * Declared as operator invoke so that a held instance is called like a composable that takes
     * the surrounding padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters: loading wins even when moments are already present, and an
            // error replaces the list only when there is nothing to show, so loaded moments stay
            // visible while an error is set.
            when {
                loading.value -> LoadingState()
                // The !! relies on the null check made in this same condition, and error is read
                // again at this point.
                error.value != null && moments.value.isEmpty() -> ErrorState(
                    message = error.value!!,
                    onRetry = {
                        scope.launch {
                            // Retry passes the loading flag, the one that selects the full-screen
                            // spinner branch above, whereas pull-to-refresh passes refreshing, the
                            // flag PullRefreshBox reads.
                            reloadMoments(loading, container, user, snack, moments, hasMore, error)
                        }
                    },
                )
                else -> PullRefreshBox(
                    refreshing = refreshing.value,
                    onRefresh = {
                        scope.launch {
                            refreshMoments(refreshing, container, user, snack, moments, hasMore, error)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // listState comes from the caller, so the scroll position is held outside this
                    // object and shared with anything else holding that state.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                    ) {
                        // 首项是该用户的封面
                        item(key = "user-moments-hero") {
                            UserMomentsHero(user = user)
                        }

                        // With no moments the cover stays and a single empty placeholder takes the
                        // place of both the items and the footer.
                        if (moments.value.isEmpty()) {
                            item(key = "user-moments-empty") {
                                EmptyMoments()
                            }
                        } else {
                            // Moment ids serve as item keys, and LazyColumn rejects duplicate
                            // keys, so the moments must carry unique ids.
                            items(
                                items = moments.value,
                                key = { it.id },
                            ) { moment ->
                                UserMomentsItem(
                                    moment = moment,
                                    scope = scope,
                                    container = container,
                                    moments = moments,
                                    snack = snack,
                                    commentMoment = commentMoment,
                                    replyComment = replyComment,
                                    viewerUrls = viewerUrls,
                                    viewerIndex = viewerIndex,
                                )
                            }
                            // The footer follows the last moment and appears only when the list is
                            // non-empty.
                            item(key = "user-moments-footer") {
                                MomentsFooter(loadingMore = loadingMore, hasMore = hasMore)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Takes the flags as MutableState so the footer text recomposes whenever the paging state changes.
 */
@Composable
private fun MomentsFooter(
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
) {
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Priority is loadingMore, then hasMore, then end of list; for example, loadingMore true
        // with hasMore false still shows the loading text.
        when {
            loadingMore.value -> Text("加载中...", color = colors.textSubtle, fontSize = 12.sp)
            hasMore.value -> Text(
                "上拉加载更多...",
                color = colors.textSubtle,
                fontSize = 12.sp,
            )
            else -> Text("没有更多朋友圈了", color = colors.textSubtle, fontSize = 12.sp)
        }
    }
}
