/*
 * Shows the group-notice page: group-related notices from the social service, plus the pending
 * join requests of every group the user manages, with approve and reject buttons.
 * GroupNoticesScreen keeps the raw server pages in serverNotices, which supplies the paging
 * cursor, and a filtered copy in notices. load, loadMore, openNotice and handleRequest all write
 * these remembered states, and the counts and filtered lists are recomputed on each recomposition.
 * The first effect loads once and then marks every visible unread notice read; the second reloads
 * quietly on notice, group and resync events. The private composables below only draw chips, cards
 * and rows and report clicks through callbacks.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.SmallActionButton
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.components.CountBadge
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.util.TimeFmt
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Action values that count as group notices; isVisibleGroupNotice checks membership only when a
 * notice's action is non-blank.
 */
private val GroupNoticeActions = setOf(
    "join_request",
    "join_approved",
    "join_rejected",
    "member_joined",
    "member_removed",
    "member_left",
    "admin_granted",
    "admin_revoked",
    "owner_transferred",
    "group_disbanded",
)

/**
 * A non-blank action decides alone, so a notice with action "join_request" shows whatever its type
 * is. With a blank action, only the two group types qualify, and a notice whose trimmed title
 * equals the one fixed title is hidden. The && binds inside the else branch, so it never applies
 * to notices that have an action.
 */
private fun Notice.isVisibleGroupNotice(): Boolean {
    return if (action.isNotBlank()) action in GroupNoticeActions
    else (type == "group_notice" || type == "group_invite")
        && title.trim() != "群公告"
}

@Composable
fun GroupNoticesScreen(container: AppContainer, nav: Navigator) {
    val state = container.appState
    val conversations by state.conversations.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // notices is the visible, filtered subset of serverNotices; the two are kept in step wherever
    // read flags change.
    var notices by remember { mutableStateOf<List<Notice>>(emptyList()) }
    // Unfiltered notices as the server returned them, kept separately because the paging cursor
    // must be the id of the last notice the server sent, which the filter may have dropped.
    var serverNotices by remember { mutableStateOf<List<Notice>>(emptyList()) }
    var managedRequests by remember { mutableStateOf<List<ManagedGroupRequests>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var hasMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Id of the join request whose approve or reject call is running, or null; while it is set,
    // handleRequest ignores new calls and every card disables its buttons.
    var handlingRequest by remember { mutableStateOf<Long?>(null) }
    var filter by remember { mutableStateOf(NoticeFilter.All) }
    // Guards the one-time mark-all-read after the first load.
    var autoMarked by remember { mutableStateOf(false) }

    // Join requests of every group the user manages, fetched in parallel.
    suspend fun loadManagedRequests(): List<ManagedGroupRequests> {
        // Only groups with a positive groupId where the user is a manager are queried. A group whose
        // requests fail to load, or that has none pending, yields null and is dropped.
        val groups = state.conversations.value.filter { it.isGroup && (it.groupId ?: 0L) > 0L && it.isGroupManager }
        // With no managed groups, no request is sent and the list is cleared.
        if (groups.isEmpty()) return emptyList()
        // coroutineScope waits for every async child; if one throws, the others are cancelled and
        // the exception reaches load's catch.
        return coroutineScope {
            groups.map { conversation ->
                async { loadManagedRequests(conversation, container) }
            }.awaitAll().filterNotNull()
        }
    }

    suspend fun load(showError: Boolean) {
        try {
            // Loads the first page only, with a null cursor and a limit of 50. Replacing both
            // lists discards any pages loadMore had appended, and hasMore is taken from this page.
            val page = container.social.notices(null, 50)
            serverNotices = page.notices
            notices = page.notices.filter { it.isVisibleGroupNotice() }
            hasMore = page.hasMore
            // Conversations are refreshed before loadManagedRequests, which reads
            // state.conversations.value at the moment it runs to pick the managed groups.
            state.refreshConversations()
            state.refreshNoticeBadge()
            managedRequests = loadManagedRequests()
            error = null
        } catch (e: Exception) {
            if (showError) {
                error = e.message ?: "加载失败，请稍后重试"
                // With nothing on screen, the full-page ErrorState shows the message instead, so
                // the snackbar only reports a failure over existing content.
                if (notices.isNotEmpty()) {
                    snackbarHostState.showSnackbar(error!!)
                }
            }
        }
    }

    suspend fun loadMore() {
        // No raw notices means no cursor, so nothing is fetched.
        val cursor = serverNotices.lastOrNull()?.id ?: return
        try {
            val page = container.social.notices(cursor, 50)
            serverNotices = serverNotices + page.notices
            // Re-filters the whole appended list rather than only the new page.
            notices = serverNotices.filter { it.isVisibleGroupNotice() }
            // An empty page also stops paging, so a server that keeps reporting hasMore cannot
            // make the trailing loader fetch forever.
            hasMore = page.hasMore && page.notices.isNotEmpty()
            error = null
        } catch (e: Exception) {
            // hasMore is left as it was; since serverNotices.size did not change, the key of the
            // trailing item's effect does not relaunch it.
            snackbarHostState.showSnackbar(e.message ?: "加载更多失败")
        }
    }

    fun openNotice(notice: Notice) {
        // Only an unread notice is marked: first locally in both lists, so the row updates at
        // once, then through state.markNoticeRead.
        if (!notice.isRead) {
            notices = notices.map { if (it.id == notice.id) it.copy(isRead = true) else it }
            serverNotices = serverNotices.map { if (it.id == notice.id) it.copy(isRead = true) else it }
            state.markNoticeRead(notice.id)
        }
        // refId is used as the group id; a notice without one is marked read but opens nothing.
        val groupId = notice.refId ?: return
        // Uses the collected conversations. When the user has a conversation for that group, its
        // id is passed along; otherwise GroupInfo gets the group id alone.
        val conversation = conversations.firstOrNull { it.isGroup && it.groupId == groupId }
        if (conversation != null) {
            nav.push(Route.GroupInfo(groupId = groupId, conversationId = conversation.id))
        } else {
            nav.push(Route.GroupInfo(groupId = groupId))
        }
    }

    fun handleRequest(groupId: Long, request: GroupJoinRequest, approve: Boolean) {
        // One request at a time: a second tap while a call runs is dropped.
        if (handlingRequest != null) return
        handlingRequest = request.id
        scope.launch {
            try {
                if (approve) {
                    container.social.approveJoinRequest(groupId, request.id)
                    // Only approval refreshes conversations.
                    state.refreshConversations()
                } else {
                    container.social.rejectJoinRequest(groupId, request.id)
                }
                // Drops the handled request from its group, and drops the group once it has none
                // left. Example: group 7 holds requests 3 and 5; approving 3 leaves [5], then
                // approving 5 removes group 7, and each step lowers the Pending chip count by one.
                managedRequests = managedRequests.mapNotNull { item ->
                    if (item.groupId == groupId) {
                        val remaining = item.requests.filter { it.id != request.id }
                        if (remaining.isEmpty()) null else item.copy(requests = remaining)
                    } else {
                        item
                    }
                }
                // showSnackbar suspends until the snackbar is dismissed or times out, so
                // handlingRequest is cleared, and the buttons re-enabled, only after that.
                snackbarHostState.showSnackbar(if (approve) "已同意入群" else "已拒绝")
            } catch (e: Exception) {
                snackbarHostState.showSnackbar(e.message ?: "操作失败")
            } finally {
                // Cleared on success and failure alike.
                handlingRequest = null
            }
        }
    }

    LaunchedEffect(Unit) {
        // loading is cleared even when the load fails, which lets the error branch below take
        // over.
        load(showError = true)
        loading = false
        // Runs once: every visible unread notice is marked read locally, and their ids go out in
        // one markNoticesRead call. Example: with 4 visible notices, 2 of them unread, only those
        // 2 ids are sent. Afterwards unreadCount is 0, so until a reload brings unread notices the
        // Pending filter shows join requests only.
        if (!autoMarked) {
            autoMarked = true
            val unreadIds = notices.filter { !it.isRead }.map { it.id }
            if (unreadIds.isNotEmpty()) {
                notices = notices.map { it.copy(isRead = true) }
                serverNotices = serverNotices.map { it.copy(isRead = true) }
                state.markNoticesRead(unreadIds)
            }
        }
    }
    // Notice, group-change and resync events trigger a quiet reload, so failures here are never
    // shown. Other events (new messages and the like) cannot change this page.
    LaunchedEffect(Unit) {
        // collect does not return on its own, so this effect listens for as long as the screen
        // stays in composition.
        state.events.collect { event ->
            if (event is AppEvent.NoticeEvent || event is AppEvent.GroupChanged || event is AppEvent.Resync) {
                load(showError = false)
            }
        }
    }
    // Derived on each recomposition from the current lists.
    val pendingRequestCount = managedRequests.sumOf { it.requests.size }
    val unreadCount = notices.count { !it.isRead }
    // Join requests appear under All and Pending but never under Handled.
    val requestsToShow = if (filter == NoticeFilter.Handled) emptyList() else managedRequests
    // Read state doubles as handled state: Pending shows unread notices and Handled shows read
    // ones.
    val noticesToShow = when (filter) {
        NoticeFilter.All -> notices
        NoticeFilter.Pending -> notices.filter { !it.isRead }
        NoticeFilter.Handled -> notices.filter { it.isRead }
    }
    // True only when the chosen filter leaves both requests and notices empty; it drives the
    // placeholder line.
    val empty = requestsToShow.isEmpty() && noticesToShow.isEmpty()
    PageScaffold(
        title = "群聊通知",
        onBack = { nav.pop() },
        snackbarHostState = snackbarHostState,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Bg),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the Pending chip carries a count: unread notices plus pending requests, so
                // 2 unread and 3 requests show 5. The zero passed to the other chips hides their
                // count.
                NoticeFilter.entries.forEach { item ->
                    FilterChip(
                        label = item.label,
                        count = when (item) {
                            NoticeFilter.All -> 0
                            NoticeFilter.Pending -> unreadCount + pendingRequestCount
                            NoticeFilter.Handled -> 0
                        },
                        selected = filter == item,
                        onClick = { filter = item },
                    )
                }
            }
            when {
                // The spinner shows only while nothing has loaded yet; later loads keep the
                // existing list on screen.
                loading && notices.isEmpty() && managedRequests.isEmpty() -> LoadingState()
                error != null && notices.isEmpty() && managedRequests.isEmpty() -> {
                    ErrorState(
                        message = error ?: "加载失败",
                        onRetry = {
                            scope.launch {
                                // Retry shows the spinner again and reports a new failure.
                                loading = true
                                load(showError = true)
                                loading = false
                            }
                        },
                    )
                }
                else -> {
                    // Pull to refresh loads quietly: a failure leaves the list as it was and shows
                    // no message.
                    PullRefreshBox(
                        refreshing = refreshing,
                        onRefresh = {
                            scope.launch {
                                refreshing = true
                                load(showError = false)
                                refreshing = false
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Join-request cards come first, then notice rows, in one list.
                        items(requestsToShow) { item ->
                            JoinRequestCard(
                                item = item,
                                handling = handlingRequest,
                                onApprove = { request -> handleRequest(item.groupId, request, approve = true) },
                                onReject = { request -> handleRequest(item.groupId, request, approve = false) },
                            )
                        }
                        // With a blank group title and avatar, each row falls back to the notice
                        // title and shows either the actor's avatar or the placeholder icon.
                        items(noticesToShow) { notice ->
                            GroupNoticeRow(
                                notice = notice,
                                groupTitle = "",
                                groupAvatar = "",
                                onClick = { openNotice(notice) },
                            )
                        }
                        if (empty) {
                            item { SectionTitle("暂无群聊通知") }
                        }
                        // The trailing item composes only once it comes into view, and that is
                        // what starts the next page.
                        if (hasMore) {
                            item {
                                // Keyed on the raw list size, so each appended page relaunches the
                                // effect while the item stays visible. This keeps paging even when
                                // a page adds no visible notices. loadingMore blocks overlapping
                                // fetches.
                                LaunchedEffect(serverNotices.size) {
                                    if (!loadingMore) {
                                        loadingMore = true
                                        loadMore()
                                        loadingMore = false
                                    }
                                }
                            }
                        }
                    }
                    }
                }
            }
        }
    }
}

@Composable
private fun FilterChip(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, which gives a pill shape; a selected chip turns
    // orange with white text.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) Orange else CardWhite)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = if (selected) CardWhite else TextMain,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        // Counts above 99 are capped, so 120 shows as "99+".
        if (count > 0) {
            Spacer(Modifier.width(4.dp))
            Text(
                text = if (count > 99) "99+" else count.toString(),
                color = if (selected) CardWhite.copy(alpha = 0.88f) else TextSecondary,
                fontSize = 10.sp,
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Used here only for the empty-list line.
    Text(
        text = text,
        modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 6.dp),
        color = TextSecondary,
        fontSize = 12.sp,
    )
}

@Composable
private fun JoinRequestCard(
    item: ManagedGroupRequests,
    handling: Long?,
    onApprove: (GroupJoinRequest) -> Unit,
    onReject: (GroupJoinRequest) -> Unit,
) {
    // One card per managed group, listing each pending request with reject and approve buttons;
    // taps go back to the screen through the callbacks.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = CardWhite,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.GroupAdd,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = Orange,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = item.groupName.ifBlank { "群聊" },
                    modifier = Modifier.weight(1f),
                    color = TextMain,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Shows how many requests this group still has pending.
                CountBadge(item.requests.size)
            }
            Spacer(Modifier.height(8.dp))
            item.requests.forEachIndexed { index, request ->
                Row(
                    modifier = Modifier.padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(url = request.user.avatar, name = request.user.displayName, size = 36.dp, cornerRadius = 10.dp)
                    Spacer(Modifier.width(9.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = request.user.displayName,
                            color = TextMain,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // A blank request message falls back to a default line.
                        Text(
                            text = request.message.ifBlank { "申请加入群聊" },
                            color = TextSecondary,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // The buttons are disabled while any request is being handled, not just this
                    // one, matching handleRequest's single-call guard.
                    SmallActionButton("拒绝", { onReject(request) }, enabled = handling == null, primary = false)
                    Spacer(Modifier.width(6.dp))
                    SmallActionButton("同意", { onApprove(request) }, enabled = handling == null)
                }
                // Dividers go between rows only, with none after the last.
                if (index != item.requests.lastIndex) {
                    HorizontalDivider(thickness = 0.5.dp, color = Divider)
                }
            }
        }
    }
}

@Composable
private fun GroupNoticeRow(notice: Notice, groupTitle: String, groupAvatar: String, onClick: () -> Unit) {
    val actor = notice.actor
    // The title falls back from groupTitle to the notice title, then to a fixed default.
    val title = groupTitle.ifBlank { notice.title }.ifBlank { "群聊通知" }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = CardWhite,
    ) {
        Row(
            modifier = Modifier
                .clickable { onClick() }
                .padding(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Avatar choice: an actor with a positive id wins. Otherwise a blank group title and
            // blank avatar give the placeholder icon; in any other case the group avatar is drawn
            // with the resolved title.
            when {
                actor != null && actor.id > 0L -> Avatar(url = actor.avatar, name = actor.displayName, size = 40.dp, shape = CircleShape)
                groupAvatar.isBlank() && groupTitle.isBlank() -> {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Bg),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.GroupAdd,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = TextSecondary,
                        )
                    }
                }
                else -> Avatar(url = groupAvatar, name = title, size = 40.dp, isGroup = true, shape = CircleShape)
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = TextMain,
                        fontSize = 14.sp,
                        fontWeight = if (notice.isRead) FontWeight.Normal else FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // An unread row gets a bold title and a dot badge, and reading the notice
                    // removes both.
                    if (!notice.isRead) {
                        CountBadge(1, dot = true)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        text = TimeFmt.listTime(notice.createdAt),
                        color = TextSecondary,
                        fontSize = 10.sp,
                    )
                }
                Spacer(Modifier.height(3.dp))
                Text(
                    text = notice.body,
                    color = TextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The handler line appears only when the actor has a non-blank nickname, which can
                // differ from the displayName used for the avatar.
                if (actor != null && actor.nickname.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "处理人：${actor.nickname}",
                        color = TextSecondary.copy(alpha = 0.8f),
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
