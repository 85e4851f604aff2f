/*
 * Runs a debounced search across contacts, groups, local one-to-one chats and message history, and
 * shows the results in one sectioned list. Each change to the query or the retry counter restarts
 * a single effect that waits briefly, gathers three remote results and stores them in remembered
 * state. Chat matches come instead from filtering the conversations already held in app state. The
 * screen picks one of empty, loading, error, no-result or list views from that state. Row
 * composables draw each kind of hit, and a small helper turns a suspend call into a Result without
 * swallowing cancellation.
 */
package cn.prilavik.chat.ui.screens.discover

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupSearchInfo
import cn.prilavik.chat.data.model.MessageSearchHit
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.CompactPremiumBadges
import cn.prilavik.chat.ui.components.GroupPrettyBadge
import cn.prilavik.chat.ui.components.SearchField
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.GroupPrettyPurple
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.util.TimeFmt

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(container: AppContainer, nav: Navigator, initialQuery: String = "") {
    // The State object is kept as well as the delegated value because the group rows receive the
    // State itself rather than a snapshot of the list.
    val conversationsState = container.appState.conversations.collectAsStateWithLifecycle()
    val conversations by conversationsState
    val snackbarHostState = remember { SnackbarHostState() }
    var query by remember { mutableStateOf(initialQuery) }
    var friends by remember { mutableStateOf<List<User>>(emptyList()) }
    var groups by remember { mutableStateOf<List<GroupSearchInfo>>(emptyList()) }
    var messages by remember { mutableStateOf<List<MessageSearchHit>>(emptyList()) }
    var searched by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Bumping this counter re-runs the search effect with an unchanged query, which is how the
    // error view's retry works.
    var reloadKey by remember { mutableIntStateOf(0) }

    // Keying on query and reloadKey cancels any running search whenever either changes, so the 350
    // ms delay acts as a debounce: typing "a" then "ab" within that window cancels the "a" search
    // during its delay, and only "ab" is fetched.
    LaunchedEffect(query, reloadKey) {
        val keyword = query.trim()
        // A whitespace-only query counts as empty; all results and flags are cleared so no stale
        // hits or spinner remain.
        if (keyword.isEmpty()) {
            friends = emptyList(); groups = emptyList(); messages = emptyList(); searched = false; isLoading = false; loadError = null
            return@LaunchedEffect
        }
        delay(350)
        // The loading flag is raised only after the debounce, so fast typing never flashes a
        // spinner. Earlier results are not cleared here and stay on screen until the new ones
        // replace them.
        isLoading = true
        loadError = null
        // The call runs inside a child coroutine scope, which ties it to this effect's
        // cancellation and keeps the next lines from running until the scope has finished.
        val results = coroutineScope { searchAll(container, keyword) }
        val (friendsResult, groupsResult, messagesResult) = results
        // A failed part yields an empty list rather than keeping its previous hits, so a partly
        // failed search still shows whatever succeeded.
        friends = friendsResult.getOrNull().orEmpty()
        groups = groupsResult.getOrNull().orEmpty()
        messages = messagesResult.getOrNull().orEmpty()
        // Only user and group lookups report errors; message search failures stay silent
        loadError = (friendsResult.exceptionOrNull() ?: groupsResult.exceptionOrNull())
            ?.let { it.message ?: "搜索失败" }
        searched = true
        isLoading = false
    }

    val trimmed = query.trim()
    // Chat matches come only from locally known conversations, excluding groups and matching the
    // title case-insensitively. For example, "Ann" matches a chat titled "joanna".
    val chats = remember(conversations, trimmed) {
        if (trimmed.isEmpty()) emptyList()
        else conversations.filter { !it.isGroup && it.title.contains(trimmed, ignoreCase = true) }
    }
    // Local chat matches count here, so a failed remote search that still has a chat match shows
    // the list rather than the error view.
    val hasAnyResult = friends.isNotEmpty() || groups.isNotEmpty() || chats.isNotEmpty() || messages.isNotEmpty()

    PageScaffold("搜索", onBack = { nav.pop() }, snackbarHostState = snackbarHostState) { p ->
        Column(Modifier.fillMaxSize().padding(p)) {
            Box(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // Input is capped at 40 characters before it reaches state, so the query never
                // grows past that length.
                SearchField(query, { query = it.take(40) }, placeholder = "搜索好友、群号或聊天记录")
            }
            when {
                trimmed.isEmpty() -> EmptyState(Icons.Outlined.Search, "搜索好友、群聊或聊天记录", subtitle = "输入橘子号、昵称、群名或聊天内容")
                // The spinner replaces the list only when the three remote lists are all empty;
                // local chat matches are not checked in this branch.
                isLoading && friends.isEmpty() && groups.isEmpty() && messages.isEmpty() -> LoadingState()
                // The error view appears only when there is nothing at all to show. If any results
                // exist, the list is drawn and the error text is not displayed.
                loadError != null && !hasAnyResult -> ErrorState(loadError!!, { reloadKey++ })
                // The no-result view needs a finished search, so it never shows during the first
                // debounce or the first load.
                searched && !isLoading && !hasAnyResult ->
                    EmptyState(Icons.Outlined.Search, "没有找到相关内容", subtitle = "换个关键词试试")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    if (friends.isNotEmpty()) {
                        item(key = "search-user-title") { SearchSectionTitle("联系人") }
                        // Keys carry a per-section prefix so that a user and a group sharing an id
                        // still get distinct LazyColumn keys, which LazyColumn requires.
                        items(friends.size, key = { "u-${friends[it].id}" }) { i ->
                            SearchUserRowItem(friends, nav)(this, i)
                        }
                    }
                    if (groups.isNotEmpty()) {
                        item(key = "search-group-title") { SearchSectionTitle("群聊") }
                        items(groups.size, key = { "g-${groups[it].id}" }) { i ->
                            // Members, or users with a conversation for the group, open its info
                            // page; others get the apply page (GroupClick).
                            SearchGroupItemContent(groups, conversationsState, nav)(this, i)
                        }
                    }
                    if (chats.isNotEmpty()) {
                        item(key = "search-chat-title") { SearchSectionTitle("聊天") }
                        items(chats.size, key = { "c-${chats[it].id}" }) { i ->
                            SearchChatRowItem(chats, nav)(this, i)
                        }
                    }
                    if (messages.isNotEmpty()) {
                        item(key = "search-message-title") { SearchSectionTitle("聊天记录") }
                        // At most 20 message hits are rendered, however many are returned.
                        val shown = messages.take(20)
                        // The key joins conversation id and message id, so two hits that share a
                        // message id but come from different conversations still get different
                        // keys.
                        items(shown.size, key = { "m-${shown[it].conversationId}-${shown[it].message.id}" }) { i ->
                            // Opens the chat and asks it to highlight the hit (OpenMessageHitAction).
                            SearchMessageRowItem(shown, container, nav)(this, i)
                        }
                    }
                    // The trailing spacer adds bottom padding after the last section. It has no
                    // key.
                    item { Spacer(Modifier.height(18.dp)) }
                }
            }
        }
    }
}

@Composable
internal fun SearchSectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .background(Bg)
            .padding(horizontal = 20.dp, vertical = 7.dp),
        color = TextSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
internal fun UserSearchRow(user: User, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(CardWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.avatar, user.displayName, 42.dp, corner = 12.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name uses weight with fill = false, so it shrinks and truncates to leave
                // room for the badges but never stretches the row.
                PremiumName(
                    user.displayName, user.activeVipLevel, user.prettyId,
                    modifier = Modifier.weight(1f, fill = false), color = TextMain, fontSize = 15.sp,
                    maxLines = 1,
                )
                // Badges appear only for an active VIP level or a pretty id, which keeps plain
                // users free of extra spacing.
                if (user.activeVipLevel > 0 || user.prettyId) {
                    Spacer(Modifier.width(4.dp))
                    CompactPremiumBadges(user.activeVipLevel, user.prettyId, user.orangeId)
                }
            }
            Text("橘子号 ${user.orangeId}", color = TextSecondary, fontSize = 11.sp)
        }
        // Friend status takes priority over a pending request. A user who is neither gets an empty
        // label.
        Text(if (user.isFriend) "好友" else if (user.requestPending) "等待验证" else "", color = Orange, fontSize = 11.sp)
    }
}

@Composable
internal fun GroupSearchRow(group: GroupSearchInfo, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(CardWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Groups have no avatar URL here, so an empty string is passed and the group flag lets the
        // avatar draw from the name.
        Avatar("", group.name, 42.dp, isGroup = true, corner = 12.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    group.name.ifBlank { "群聊" },
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (group.prettyId.isNotBlank()) GroupPrettyPurple else TextMain,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (group.prettyId.isNotBlank()) {
                    Spacer(Modifier.width(5.dp))
                    GroupPrettyBadge()
                }
            }
            Text("${group.memberCount} 位成员", color = TextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(
            when {
                group.isMember -> "已加入"
                group.requestPending -> "等待验证"
                !group.joinApproval -> "可直接加入"
                else -> "申请"
            },
            color = Orange,
            fontSize = 11.sp,
        )
    }
}

@Composable
internal fun ChatSearchRow(chat: Conversation, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(CardWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(chat.avatar, chat.title, 42.dp, corner = 12.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PremiumName(
                    chat.title, if (chat.isGroup) 0 else chat.peerActiveVipLevel,
                    if (chat.isGroup) false else chat.peerPretty,
                    modifier = Modifier.weight(1f, fill = false), color = TextMain, fontSize = 15.sp,
                    maxLines = 1,
                )
                if (!chat.isGroup && (chat.peerActiveVipLevel > 0 || chat.peerPretty)) {
                    Spacer(Modifier.width(4.dp))
                    CompactPremiumBadges(chat.peerActiveVipLevel, chat.peerPretty, chat.peerOrangeId)
                }
            }
            Text(
                chat.lastMessage?.preview.orEmpty(),
                color = TextSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun MessageSearchRow(hit: MessageSearchHit, onClick: () -> Unit) {
    val message = hit.message
    val sender = message.senderLabel(hit.isGroup)
    // Carriage returns and newlines become spaces, so a multi-line message previews on one line
    // before maxLines truncates it.
    val preview = message.preview.replace('\r', ' ').replace('\n', ' ').trim()
    Row(
        Modifier
            .fillMaxWidth()
            .background(CardWhite)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(hit.conversationAvatar, hit.conversationTitle, 42.dp, isGroup = hit.isGroup, corner = 12.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unlike the other rows, the title fills its weight, which pins the timestamp to
                // the right edge.
                Text(
                    hit.conversationTitle.ifBlank { if (hit.isGroup) "群聊" else "聊天" },
                    modifier = Modifier.weight(1f),
                    color = TextMain,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Text(TimeFmt.listTime(message.createdAt), color = TextSecondary, fontSize = 11.sp)
            }
            Text(
                if (sender.isBlank()) preview else "$sender：$preview",
                color = TextSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Wraps a suspend call so that failures become a Result while coroutine cancellation still
 * propagates.
 */
internal suspend fun <T> searchResult(block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
}
