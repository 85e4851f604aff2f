/*
 * Shows a paged list of like and comment notifications for the user's moments, with
 * pull-to-refresh and loading more near the end of the list. The list, paging flags and error text
 * live in remembered Compose state. The nested load function is the only place that changes them,
 * whether it is called by the first load, a retry, a refresh, an app event or the scroll watcher.
 * A reset load replaces the list and then marks everything read. A paged load appends to the list,
 * using the last item's id as the cursor, and the screen then picks a loading, error, empty or
 * list view from this state.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.MomentNotification
import cn.prilavik.chat.data.model.MomentNotificationType
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.CompactPremiumBadges
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.CreamQuote
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.util.TimeFmt

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 动态互动消息页：分页列表展示点赞与评论通知；刷新后全部标为已读，点击跳转到对应动态。
 */
@Composable
fun MomentNotificationsScreen(container: AppContainer, onClose: () -> Unit, onOpenMoment: (Long) -> Unit) {
    // The system back gesture goes to the same onClose as the toolbar back arrow.
    BackHandler { onClose() }
    val state = container.appState
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var notifications by remember { mutableStateOf(emptyList<MomentNotification>()) }
    // Starts true so the first frame shows a spinner until the initial load returns. hasMore
    // starts false, so the paging effect stays idle until a first page says there is more.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var hasMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Local copies are flagged read before the app state is told, so red dots and orange labels
    // clear at once. This runs inside load's try block, so a throw here is handled like a failed
    // load.
    suspend fun markAllRead() {
        notifications = notifications.map { it.copy(read = true) }
        state.markMomentNotificationsRead()
    }

    // reset 为 true 时从头加载并标记已读，否则以最后一条的 id 续取下一页
    suspend fun load(reset: Boolean, reportError: Boolean) {
        try {
            if (reset) {
                val page = container.moments.notifications(null)
                notifications = page.notifications
                hasMore = page.hasMore
            } else {
                // An empty list has no cursor, so paging returns without a request.
                val cursor = notifications.lastOrNull()?.id ?: return
                val page = container.moments.notifications(cursor)
                // A reload that replaced the list during the request makes this page stale.
                if (notifications.lastOrNull()?.id != cursor) return
                notifications = notifications + page.notifications
                // An empty page also ends paging, even if the server reports more, so the same
                // cursor is not requested over and over.
                hasMore = page.hasMore && page.notifications.isNotEmpty()
            }
            error = null
            // Only a full reload marks items read. Appended pages keep the read flags they arrived
            // with.
            if (reset) markAllRead()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
            // showing an error.
            throw e
        } catch (e: Exception) {
            if (reportError) {
                error = e.message ?: "加载失败，请稍后重试"
                // With an empty list the error appears as the full-screen ErrorState, so a
                // snackbar is only needed over existing items. showSnackbar suspends until it is
                // dismissed, so load, and any loadingMore flag around it, waits for that too.
                if (notifications.isNotEmpty()) {
                    snackbarHostState.showSnackbar(error!!)
                }
            }
        }
    }

    // load catches all non-cancellation failures, so loading is cleared whether the first load
    // succeeded or failed.
    LaunchedEffect(Unit) { load(reset = true, reportError = true); loading = false }

    // 订阅应用事件：动态通知有更新时重新加载
    LaunchedEffect(Unit) {
        // Each notification event triggers a full reload, which also marks the new items read.
        state.events.collect { event ->
            if (event is AppEvent.MomentNotificationEvent) {
                load(reset = true, reportError = true)
            }
        }
    }

    // The keys restart the collector after each append or hasMore change, and distinctUntilChanged
    // starts fresh on restart. The current last visible index is then checked again even if it has
    // not moved. For example, index 17 triggers a load at size 20; after an append to 40 it is
    // re-emitted, but 17 < 36, so nothing more loads.
    LaunchedEffect(listState, notifications.size, hasMore) {
        snapshotFlow {
            // -1 when nothing is laid out, which never meets the threshold.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            lastVisible
        }.distinctUntilChanged().collect { lastVisible ->
            if (!hasMore || loadingMore || notifications.isEmpty()) return@collect
            // Loads when the last visible index is within the final four rows. With 20 items it
            // fires at index 16 or later.
            if (lastVisible >= notifications.size - 4) {
                loadingMore = true
                try {
                    load(reset = false, reportError = true)
                } finally {
                    loadingMore = false
                }
            }
        }
    }

    PageScaffold(title = "互动消息", onBack = onClose, snackbarHostState = snackbarHostState) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters. The spinner wins, then an error shows only if there is nothing
            // to display, then the empty state. An error with items already loaded keeps the list
            // and relies on the snackbar.
            if (loading) {
                LoadingState()
            } else if (error != null && notifications.isEmpty()) {
                ErrorState(error!!, onRetry = {
                    scope.launch {
                        // A retry from the error view shows the full-screen spinner again, not the
                        // pull-refresh indicator.
                        loading = true
                        load(reset = true, reportError = true)
                        loading = false
                    }
                })
            } else if (notifications.isEmpty()) {
                EmptyState(
                    icon = Icons.Outlined.Notifications,
                    title = "还没有新的互动",
                    subtitle = "好友点赞或评论你的动态后会出现在这里",
                )
            } else {
                val refreshingNow = refreshing
                val refreshAction: () -> Unit = {
                    scope.launch {
                        // The pull-refresh indicator stays visible for the whole reset load,
                        // including the mark-read call.
                        refreshing = true
                        load(reset = true, reportError = true)
                        refreshing = false
                    }
                }
                PullRefreshBox(refreshing = refreshingNow, onRefresh = refreshAction, modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Keys use the notification id, so rows keep their identity and scroll
                        // position across reloads. The ids must be unique within the list.
                        items(items = notifications, key = { it.id }) { item ->
                            NotificationCard(item, onClick = { onOpenMoment(item.momentId) })
                        }
                        // A footer spinner is shown while the next page is fetched.
                        if (loadingMore) {
                            item { LoadingState() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one notification: the actor's avatar and name, an unread dot and time, the action text, an
 * optional comment quote, and a preview of the moment.
 */
@Composable
private fun NotificationCard(item: MomentNotification, onClick: () -> Unit) {
    // Clipping before clickable keeps the press ripple inside the rounded corners.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = CardWhite,
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            Avatar(avatar = item.actor.avatar, name = item.actor.displayName, size = 42.dp, shape = RoundedCornerShape(12.dp))
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets a long name shrink to leave room for the
                    // badges and time, but not grow to fill the row.
                    PremiumName(
                        name = item.actor.displayName,
                        activeVipLevel = item.actor.activeVipLevel,
                        prettyId = item.actor.prettyId,
                        modifier = Modifier.weight(1f, fill = false),
                        color = TextMain,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // Badges are drawn only when the actor has a positive VIP level or a pretty
                    // id.
                    if (item.actor.activeVipLevel > 0 || item.actor.prettyId) {
                        Spacer(modifier = Modifier.width(4.dp))
                        CompactPremiumBadges(
                            vipLevel = item.actor.activeVipLevel,
                            prettyId = item.actor.prettyId,
                            orangeId = item.actor.orangeId,
                        )
                    }
                    // This flexible spacer pushes the unread dot and the time to the end of the
                    // row.
                    Spacer(modifier = Modifier.weight(1f))
                    if (!item.read) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(Danger),
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                    }
                    Text(text = TimeFmt.momentTime(item.createdAt), fontSize = 10.sp, color = TextSecondary, maxLines = 1)
                }
                Spacer(modifier = Modifier.height(2.dp))
                // Every type other than LIKE is labelled as a comment.
                val actionLabel = if (item.type == MomentNotificationType.LIKE) "赞了你的动态" else "评论了你的动态"
                // Unread items get an orange action line. Read ones fall back to the secondary
                // text color.
                val actionColor = if (item.read) TextSecondary else Orange
                Text(text = actionLabel, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = actionColor)
                // The quoted comment appears only for comment notifications whose text is not
                // blank.
                if (item.type == MomentNotificationType.COMMENT && item.commentText.isNotBlank()) {
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        text = "「${item.commentText}」",
                        fontSize = 12.sp,
                        color = TextSecondary,
                        lineHeight = 17.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(modifier = Modifier.height(7.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(NotificationQuoteBg).padding(8.dp),
                ) {
                    // A thumbnail is drawn only when the moment has a non-blank image URL.
                    if (item.momentImage.isNotBlank()) {
                        AsyncImage(
                            model = item.momentImage,
                            contentDescription = "动态图片",
                            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // A blank moment text with an image shows "[图片]". If both are blank, the
                    // deleted-or-hidden placeholder is shown.
                    Text(
                        text = item.momentText.ifBlank { if (item.momentImage.isNotBlank()) "[图片]" else "动态已删除或不可见" },
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        color = TextMain,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * The getter is composable, so the theme color is read at composition time, not fixed when the
 * file loads.
 */
private val NotificationQuoteBg: Color
    @Composable get() = CreamQuote
