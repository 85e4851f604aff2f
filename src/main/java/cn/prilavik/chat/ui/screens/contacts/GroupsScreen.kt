/*
 * Shows the list of group conversations, with a fixed entry for group notices at the top and a
 * button to create a new group. GroupsScreen filters group conversations out of the AppState
 * conversations flow and reloads them through loadGroups on first show, on retry and on
 * pull-to-refresh. loadGroups returns nothing and only reports errors, so the list on screen
 * changes only when the collected flow emits. GroupNoticeEntry and GroupRow are stateless rows
 * that get their data and click handlers from GroupsScreen.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.CountBadge
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.GroupPrettyBadge
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumAvatar
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.groupPrettyPurple
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.launch

@Composable
fun GroupsScreen(container: AppContainer, nav: Navigator) {
    val appState = container.appState
    val conversations by appState.conversations.collectAsStateWithLifecycle()
    val unreadGroupNotices by appState.unreadGroupNotices.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed only when the conversations list instance changes, so recompositions caused by
    // loading, refreshing or error don't re-filter.
    val groups = remember(conversations) { conversations.filter { it.isGroup() } }

    // Keyed on Unit, so this runs once per entry into composition; the groups it passes is the
    // value from that first composition.
    LaunchedEffect(Unit) {
        loadGroups(appState, groups, snack, error = { error = it }, showError = true)
        loading = false
    }

    PageScaffold(
        title = "群聊",
        onBack = { nav.pop() },
        actions = {
            IconButton(onClick = { nav.push(Route.CreateGroup) }) { Icon(Icons.Filled.GroupAdd, null) }
        },
        snackbarHostState = snack
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: the loading spinner and the full-screen error appear only
            // while there are no groups. Once any group is cached, the list stays visible and
            // failures show through the snackbar in loadGroups.
            when {
                loading && groups.isEmpty() -> LoadingState()
                error != null && groups.isEmpty() -> ErrorState(
                    message = error!!,
                    onRetry = {
                        scope.launch {
                            // Clearing error and setting loading first makes the when fall into
                            // LoadingState instead of the error page while the retry runs.
                            error = null
                            loading = true
                            loadGroups(appState, groups, snack, error = { error = it }, showError = true)
                            loading = false
                        }
                    }
                )
                else -> PullRefreshBox(
                    refreshing = refreshing,
                    onRefresh = {
                        scope.launch {
                            // Because showSnackbar suspends until the message is dismissed or
                            // times out, a failed refresh keeps refreshing true until the snackbar
                            // goes away.
                            refreshing = true
                            loadGroups(appState, groups, snack, error = { error = it }, showError = true)
                            refreshing = false
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                ) {
                // The notice entry is always the first item, even when there are no groups, so
                // notices stay reachable from an empty list.
                LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        GroupNoticeEntry(
                            unread = unreadGroupNotices,
                            onClick = { nav.push(Route.GroupNotices) }
                        )
                    }
                    if (groups.isEmpty()) {
                        item { EmptyState("还没有群聊") }
                    } else {
                        // Keying on the conversation id lets rows keep their identity when the
                        // list is reordered after a refresh.
                        items(groups, key = { it.id }) { group ->
                            GroupRow(group) { nav.push(Route.Chat(group.id)) }
                        }
                    }
                }
                }
            }
        }
    }
}

/**
 * Calls refreshConversations, sets the error through the callback, and shows a snackbar only when
 * there are groups on screen to cover. The groups argument is the caller's snapshot, not the
 * updated list.
 */
private suspend fun loadGroups(
    appState: AppState,
    groups: List<Conversation>,
    snack: SnackbarHostState,
    error: (String?) -> Unit,
    showError: Boolean
) {
    try {
        appState.refreshConversations()
        // Clears any earlier message on success so the error branch in GroupsScreen stops
        // matching.
        error(null)
    } catch (e: Exception) {
        // With showError false, a failure is dropped without a trace. Every call shown here passes
        // true.
        if (showError) {
            // A fixed fallback text is used when the exception has no message, so ErrorState never
            // gets null.
            val msg = e.message ?: "加载失败，请稍后重试"
            error(msg)
            // With no groups, ErrorState already shows msg full-screen, so a snackbar would only
            // repeat it.
            if (groups.isNotEmpty()) {
                snack.showSnackbar(msg)
            }
        }
    }
}

/**
 * A card-styled row that opens the group notices screen and shows the unread count.
 */
@Composable
private fun GroupNoticeEntry(unread: Int, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        shape = RoundedCornerShape(16.dp),
        color = cardWhite
    ) {
        // clickable sits on the Row inside the Surface, so the outer 14 by 12 dp margin doesn't
        // respond to taps.
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(orangeSoft),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Campaign, null, Modifier.size(21.dp), tint = orange)
            }
            Spacer(Modifier.width(11.dp))
            // The weighted column takes the leftover width, which pushes the badge and chevron to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("群聊通知", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                Text("群邀请与群公告", color = textSecondary, fontSize = 11.sp)
            }
            // With zero or a negative count, no badge is drawn, so the entry doesn't show an empty
            // "0" badge.
            if (unread > 0) {
                CountBadge(unread)
            }
            Spacer(Modifier.width(4.dp))
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
        }
    }
}

/**
 * One tappable row for a group, with an avatar, a name, an optional pretty-id badge and the member
 * count. The groupHasPretty flag drives three visuals together.
 */
@Composable
internal fun GroupRow(group: Conversation, onClick: () -> Unit) {
    val hasPretty = group.groupHasPretty
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tier is fixed at 0 for groups, and the rounded-square shape sets groups apart from
        // other avatars.
        PremiumAvatar(
            remoteUrl = group.avatar,
            name = group.title,
            size = 50.dp,
            tier = 0,
            isGroup = true,
            hasPretty = hasPretty,
            shape = RoundedCornerShape(14.dp)
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank title falls back to a default label. weight(1f, fill = false) lets a
                // long name shrink and ellipsize without pushing GroupPrettyBadge out of the row.
                PremiumName(
                    name = group.title.ifBlank { "群聊" },
                    0,
                    false,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (hasPretty) groupPrettyPurple else textMain,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                // The badge and the purple name colour both depend on hasPretty, so a group
                // without a pretty id shows neither.
                if (hasPretty) {
                    Spacer(Modifier.width(3.dp))
                    GroupPrettyBadge(group.groupPrettyId)
                }
            }
            Spacer(Modifier.height(3.dp))
            // memberCount is shown as-is, followed by a fixed suffix.
            Text("${group.memberCount} 位成员", color = textSecondary, fontSize = 11.sp)
        }
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = textSecondary
        )
    }
}
