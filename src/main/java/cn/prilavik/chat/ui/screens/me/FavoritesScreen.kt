/*
 * Shows the user's favourites as a paged list with pull-to-refresh, loading on scroll, and an
 * un-favourite button on each row. All screen state lives in remembered Compose state. The local
 * load function is the only fetch path, and it is called by the entry effect, the error retry,
 * pull-to-refresh and the scroll effect. Rendering picks a loading, error, empty or list view from
 * that state, and FavoriteRow draws one entry.
 */
package cn.prilavik.chat.ui.screens.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.FavoriteItem
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun FavoritesScreen(container: AppContainer, nav: Navigator) {
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val listState = rememberLazyListState()

    // The accumulated list. The id of its last element is the cursor for the next page.
    var items by remember { mutableStateOf<List<FavoriteItem>>(emptyList()) }
    var initialLoading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    // Starts true so the scroll effect may ask for a second page before the first response has set
    // it.
    var hasMore by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // With refresh true, it fetches from the start and replaces the list. Otherwise it passes the
    // last item's id as the cursor and appends the new page. On failure, the list is left
    // untouched. If nothing is on screen, the message goes to the full-screen error. Otherwise it
    // appears as a snackbar, and showSnackbar suspends until that snackbar is dismissed.
    suspend fun load(refresh: Boolean) {
        try {
            // For example, with 30 items loaded and refresh false, before is the 30th item's id. A
            // refresh, or an empty list, sends null.
            val before = if (refresh || items.isEmpty()) null else items.last().id
            val p = container.chat.favorites(before = before, limit = 30)
            items = if (refresh) p.favorites else items + p.favorites
            // If the server reports hasMore but sends 0 favourites, paging stops. This keeps the
            // scroll effect from repeating empty requests.
            hasMore = p.hasMore && p.favorites.isNotEmpty()
            error = null
        } catch (e: Exception) {
            if (items.isEmpty()) error = e.message ?: "加载失败，请稍后重试"
            else snack.showSnackbar(e.message ?: "加载失败")
        }
    }

    // Keyed on the back stack size, so this reruns whenever a route is pushed or popped. It
    // reloads from the start only when Favorites is the current route, for example after coming
    // back from a detail page. initialLoading is cleared only after the first load returns.
    LaunchedEffect(nav.size) {
        if (nav.current != Route.Favorites) return@LaunchedEffect
        load(refresh = true)
        initialLoading = false
    }

    // 滚到底加载更多
    LaunchedEffect(listState, items.size, hasMore) {
        // The effect restarts whenever items.size or hasMore change, so the check
        // reads current values. The index is -1 when nothing is visible. With 30 rows, a last
        // visible index of 27 or more requests the next page.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { last ->
                if (last >= items.size - 3 && hasMore && !loadingMore && !initialLoading) {
                    // Set before the fetch so that further scroll emissions skip the request and
                    // no two page loads overlap.
                    loadingMore = true
                    try {
                        load(refresh = false)
                    } finally {
                        // Reset in finally, so it is cleared even when the collector is cancelled
                        // mid-load by a key change.
                        loadingMore = false
                    }
                }
            }
    }

    // Back pops the navigator. Load errors shown as snackbars go to this host.
    PageScaffold(
        title = "我的收藏",
        onBack = nav::pop,
        snackbarHost = snack
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner)) {
            // Branch order decides the view. The spinner and the full-screen error appear only
            // while the list is empty. Once rows exist, later errors appear only as snackbars.
            when {
                initialLoading && items.isEmpty() -> LoadingState()
                error != null && items.isEmpty() ->
                    ErrorState(error ?: "加载失败", {
                        // Setting initialLoading makes the first branch win over the still-set
                        // error, so a spinner shows during the retry.
                        scope.launch { initialLoading = true; load(true); initialLoading = false }
                    })
                items.isEmpty() -> EmptyState(
                    icon = Icons.Outlined.ChatBubbleOutline,
                    title = "还没有收藏",
                    hint = "长按消息即可收藏"
                )
                else -> PullRefreshBox(
                    refreshing = refreshing,
                    onRefresh = {
                        scope.launch { refreshing = true; load(true); refreshing = false }
                    },
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(bottom = 24.dp),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Rows are keyed by favourite id, so removing one keeps the other rows'
                        // identity stable.
                        items(items, key = { it.id }) { f ->
                            FavoriteRow(
                                item = f,
                                // A tap opens the favourite's detail (copy / un-favourite).
                                onClick = OpenFavoriteDetailAction(nav, f),
                                onAction = {
                                    scope.launch {
                                        // The server call uses the message id, while the local
                                        // removal matches on the favourite id. The row is dropped
                                        // only if the call succeeds.
                                        runCatching { container.chat.unfavorite(f.message.id) }
                                            .fold(
                                                onSuccess = {
                                                    items = items.filterNot { it.id == f.id }
                                                    snack.showSnackbar("已取消收藏")
                                                },
                                                onFailure = { snack.showSnackbar(it.message ?: "操作失败") }
                                            )
                                    }
                                }
                            )
                        }
                        // The footer shows while a page is loading or more pages remain. Once
                        // hasMore is false and nothing is loading, the list simply ends.
                        if (loadingMore || hasMore) {
                            item { BottomLoadingItem(loadingMore, hasMore) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One favourite entry. Tapping the row calls onClick, and the trailing button calls onAction.
 */
@Composable
private fun FavoriteRow(item: FavoriteItem, onClick: () -> Unit, onAction: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(42.dp).background(bg, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is chosen from the message type string. Any type other than voice or image
            // gets the chat-bubble icon.
            val icon = when (item.message.type) {
                "voice" -> Icons.Filled.Mic
                "image" -> Icons.Filled.Image
                else -> Icons.Outlined.ChatBubbleOutline
            }
            // The icon has no content description, so accessibility services skip it.
            Icon(icon, null, tint = orange, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank conversation title is replaced by a fallback label. weight(1f, fill =
                // false) lets a long title shrink and ellipsize so the timestamp stays visible,
                // while a short title does not stretch.
                Text(
                    text = item.conversationTitle.ifBlank { "聊天" },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = textMain,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(Modifier.width(6.dp))
                // The favourite's creation time, formatted by TimeFmt.listTime.
                Text(TimeFmt.listTime(item.createdAt), fontSize = 10.sp, color = textSecondary)
            }
            Spacer(Modifier.height(3.dp))
            // The message preview, up to two lines, with a placeholder when it is blank.
            Text(
                text = item.message.preview.ifBlank { "[消息]" },
                fontSize = 13.sp,
                color = textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(6.dp))
        // This button has its own clickable, so tapping it runs onAction rather than the row's
        // onClick.
        TextButton(onClick = onAction) {
            Text("取消收藏", color = orange, fontSize = 11.sp)
        }
    }
}
