/*
 * Shows the user's system notices as a paged list, with a dialog for one notice's full text and a
 * button that marks all of them read. Two lists are kept: serverNotices holds every fetched notice
 * of any type and supplies the paging cursor, while notices is its subset of type "system" that
 * the rows and the unread count read. load fetches pages through container.social, and three
 * effects drive it: one on entry, one on notice events, and one when scrolling nears the end. Read
 * flags are changed in both lists together, so rebuilding notices from serverNotices keeps them.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.PersonAddAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.ui.components.CountBadge
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.LoadMoreList
import cn.prilavik.chat.ui.components.MessageDialog
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.AppRadius
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(container: AppContainer, nav: Navigator) {
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Unfiltered pages in fetch order. The last element's id is the cursor for the next page, so
    // paging moves past notices of other types that never reach the rows.
    var serverNotices by remember { mutableStateOf(emptyList<Notice>()) }
    // What the list renders. It is either rebuilt by filtering serverNotices or changed in step
    // with it.
    var notices by remember { mutableStateOf(emptyList<Notice>()) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var hasMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var dialogContent by remember { mutableStateOf<Pair<String, String>?>(null) }
    var autoMarked by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Recomputed on every recomposition, and it decides whether the mark-all button appears.
    val unreadSystemCount = notices.count { !it.isRead }

    // With refresh true, both lists are replaced by the newest 50 notices. With refresh false, the
    // 50 notices older than the cursor are appended. With showError false, a failure changes
    // nothing, so background callers keep the current rows.
    suspend fun load(refresh: Boolean, showError: Boolean) {
        try {
            if (refresh) {
                val page = container.social.notices(before = null, limit = 50)
                serverNotices = page.notices
                notices = page.notices.filter { it.type == "system" }
                hasMore = page.hasMore
            } else {
                // With nothing fetched there is no cursor, and return leaves load before the
                // request, skipping the error reset and the badge refresh.
                val cursor = serverNotices.lastOrNull()?.id ?: return
                val page = container.social.notices(before = cursor, limit = 50)
                serverNotices = serverNotices + page.notices
                notices = serverNotices.filter { it.type == "system" }
                // An empty page ends paging even when the server reports more. Otherwise the
                // cursor would stay the same and the scroll effect would repeat the request: with
                // cursor 120, an empty page and hasMore true, hasMore becomes false.
                hasMore = page.hasMore && page.notices.isNotEmpty()
            }
            error = null
            // Runs only after a successful load, so the badge follows what was just fetched.
            container.appState.refreshNoticeBadge()
        } catch (e: Exception) {
            if (showError) {
                // The snackbar appears only when rows are already shown.
                error = e.message ?: "加载失败，请稍后重试"
                if (notices.isNotEmpty()) snack.showSnackbar(checkNotNull(error))
            }
        }
    }

    // Only an unread notice is flagged read, both locally in both lists and through appState. The
    // dialog opens either way, with a fallback title when the title is blank.
    fun openNotice(notice: Notice) {
        if (!notice.isRead) {
            notices = notices.map { if (it.id == notice.id) it.copy(isRead = true) else it }
            serverNotices = serverNotices.map { if (it.id == notice.id) it.copy(isRead = true) else it }
            container.appState.markNoticeRead(notice.id)
        }
        dialogContent = notice.title.ifBlank { "系统通知" } to notice.body
    }

    LaunchedEffect(Unit) {
        load(refresh = true, showError = true)
        // load catches its own failures, so loading always clears here, and the list is enabled
        // even after a failed first fetch.
        loading = false
        // Opening the screen marks everything loaded so far as read, once.
        if (!autoMarked) {
            autoMarked = true
            // The ids are gathered before the flags change; for example, three unread among 50
            // system rows sends those three ids in one markNoticesRead call.
            val unreadIds = notices.filter { !it.isRead }.map { it.id }
            if (unreadIds.isNotEmpty()) {
                notices = notices.map { it.copy(isRead = true) }
                serverNotices = serverNotices.map { it.copy(isRead = true) }
                container.appState.markNoticesRead(unreadIds)
            }
        }
    }

    // Collects app events for as long as the screen stays composed. Only NoticeEvent is acted on.
    LaunchedEffect(Unit) {
        container.appState.events.collect { event ->
            when (event) {
                is AppEvent.NoticeEvent -> {
                    // Wrapping the whole handler keeps one failing reload or badge refresh from
                    // ending the collection.
                    runCatching {
                        val id = event.notice.id
                        // A zero id reloads the first page instead of adding the event's notice.
                        if (id == 0L) {
                            load(refresh = true, showError = false)
                        } else if (id !in serverNotices.map { it.id }) {
                            val notice = event.notice
                            serverNotices = listOf(notice) + serverNotices
                            // Rebuilding from serverNotices keeps pushed notices of other types
                            // out of the rows, while they still count for paging.
                            notices = serverNotices.filter { it.type == "system" }
                        }
                        container.appState.refreshNoticeBadge()
                    }
                }

                else -> {}
            }
        }
    }

    // Restarting on notices.size and hasMore makes the collector read current values. snapshotFlow
    // emits the index of the last visible row, or -1 before layout, and distinctUntilChanged drops
    // repeats of the same index.
    LaunchedEffect(listState, notices.size, hasMore) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { last ->
                if (!loadingMore && hasMore && last >= notices.size - 5) {
                    // The flag blocks a second append while one is running, both here and in
                    // onLoadMore below.
                    loadingMore = true
                    load(refresh = false, showError = false)
                    loadingMore = false
                }
            }
    }

    PageScaffold(
        title = "系统通知",
        onBack = { nav.pop() },
        actions = {
            if (unreadSystemCount > 0) {
                // Shown only while some displayed system notice is unread.
                TextButton(
                    shape = RoundedCornerShape(AppRadius.button),
                    onClick = {
                        scope.launch {
                            runCatching {
                                // Rows turn read locally only after the server call succeeds.
                                // A failure leaves them unread and shows a snackbar.
                                container.social.markAllNoticesRead()
                                notices = notices.map { it.copy(isRead = true) }
                                serverNotices = serverNotices.map { it.copy(isRead = true) }
                                container.appState.refreshNoticeBadge()
                            }.onFailure {
                                snack.showSnackbar(it.message ?: "系统通知更新失败，请稍后重试")
                            }
                        }
                    },
                ) {
                    Text("全部已读")
                }
            }
        },
        snackbarHostState = snack,
    ) { _ ->
        LoadMoreList(
            hasMore = hasMore,
            loading = loadingMore,
            onLoadMore = {
                if (!loadingMore) {
                    // This is LoadMoreList's own trigger, and it uses the same flag and append
                    // path as the scroll effect.
                    loadingMore = true
                    load(refresh = false, showError = false)
                    loadingMore = false
                }
            },
            enabled = !loading,
            listState = listState,
        ) {
            // Keying by id lets Compose keep each row's identity when pushed notices are inserted
            // at the front.
            items(notices, key = { it.id }) { notice ->
                NoticeRow(
                    notice = notice,
                    onClick = { openNotice(notice) },
                )
            }
            // The empty state is an item inside the list, so it scrolls and sits where the rows
            // would be.
            if (notices.isEmpty()) {
                item {
                    EmptyState(
                        title = "暂无系统通知",
                        subtitle = "好友申请、群通知、系统公告会集中显示",
                        icon = Icons.Filled.Notifications,
                    )
                }
            }
        }
    }

    // The dialog exists only while dialogContent is set, and dismissing it clears the pair.
    dialogContent?.let { (title, body) ->
        MessageDialog(
            title = title,
            message = body,
            onDismiss = { dialogContent = null },
        )
    }
}

/**
 * Draws one notice as a clickable card with a type icon and a title that is semibold with a badge
 * of 1 while unread. The time sits on the right and the body is cut to three lines.
 */
@Composable
private fun NoticeRow(
    notice: Notice,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 5.dp),
        shape = RoundedCornerShape(AppRadius.card),
        color = cardWhite,
        border = null,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(orangeSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = noticeIcon(notice.type),
                    contentDescription = null,
                    tint = orange,
                    modifier = Modifier.size(20.dp),
                )
            }
            Spacer(Modifier.width(11.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight gives the title whatever width is left, so a long title ends in
                    // an ellipsis instead of pushing the unread badge and the time off the row.
                    Text(
                        text = notice.title.ifBlank { "通知" },
                        color = textMain,
                        fontWeight = if (notice.isRead) FontWeight.Normal else FontWeight.SemiBold,
                        fontSize = 14.sp,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (!notice.isRead) {
                        Spacer(Modifier.width(6.dp))
                        CountBadge(1, Modifier, true)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = TimeFmt.listTime(notice.createdAt),
                        color = textSecondary,
                        fontSize = 10.sp,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = notice.body,
                    color = textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Maps a notice type to its icon. Any other type, including "system", gets the fallback, so every
 * row on this screen, which shows only system notices, uses NotificationsNone.
 */
private fun noticeIcon(type: String): ImageVector = when (type) {
    "friend_request" -> Icons.Filled.PersonAddAlt
    "group_invite" -> Icons.Filled.GroupAdd
    "group_notice" -> Icons.Filled.Campaign
    else -> Icons.Filled.NotificationsNone
}
