/*
 * Lets the user choose a recent conversation, a friend or a group, and forwards a list of messages
 * into it. ForwardScreen reads conversations and the current user from app state and loads friends
 * once through loadFriends. It then builds one lazy list: a recent section sorted pinned-first, a
 * tab bar, and either the friends or the groups section. A tap goes to forwardTo when the
 * conversation id is known, or to forwardToFriend, which first finds or creates a direct
 * conversation. Both share the sending flag, run forwardAll message by message, then pop with a
 * toast on success or show a snackbar reporting partial progress on failure.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pick a target conversation and forward [messages] into it, one by one.
 * Pops back on success.
 */
@Composable
fun ForwardScreen(
    container: AppContainer,
    messages: List<Message>,
    nav: Navigator,
) {
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val context = LocalContext.current
    val conversations by container.appState.conversations.collectAsStateWithLifecycle()
    val user by container.appState.user.collectAsStateWithLifecycle()

    // Starts true so the first frame shows the loading state before the LaunchedEffect has run
    // loadFriends.
    var loading by remember { mutableStateOf(true) }
    var loadingError by remember { mutableStateOf<String?>(null) }
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    // While true, the whole list is replaced by a "forwarding" indicator, and both forward helpers
    // ignore further taps because they receive this value as isSending.
    var sending by remember { mutableStateOf(false) }
    var forwardTab by remember { mutableStateOf(ForwardTab.FRIENDS) }

    // Keyed on Unit, so friends load once per entry into composition; later reloads go only
    // through the retry row.
    LaunchedEffect(Unit) {
        loadFriends(container, snack, setLoading = { loading = it }, setError = { loadingError = it }, setFriends = { friends = it })
    }

    // Descending on a Boolean puts pinned (true) above unpinned, then newer updatedAt first. For
    // example, an old pinned A and a newer unpinned B sort as A, B. The list is recomputed only
    // when the conversations flow emits a new list.
    val sortedConversations = remember(conversations) {
        conversations.sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.updatedAt })
    }
    // Taken from the unsorted conversations, so groups keep their source order rather than the
    // pinned/recent order above.
    val groups = remember(conversations) { conversations.filter { it.isGroup() } }
    // Falls back to 0 while no user is loaded; it is passed only to lastPreview in the recent
    // rows.
    val selfId = user?.id ?: 0L
    // With 3 messages the title reads "转发 3 条消息"; with one it reads "转发给".
    val subtitle = if (messages.size > 1) "转发 ${messages.size} 条消息" else "转发给"

    PageScaffold(
        title = subtitle,
        onBack = { nav.pop() }, snackbarHost = snack,
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).background(bg)) {
            Box(Modifier.weight(1f)) {
                // Loading is checked before sending, so a friend reload that overlaps a forward
                // shows the plain loading indicator.
                when {
                    loading -> LoadingState()
                    sending -> LoadingState(text = "转发中…")
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Keys carry a section prefix because a group can appear both here and in
                        // the groups section, and LazyColumn needs every key to be unique.
                        item(key = "recent-header") { ForwardSectionHeader("最近", "${sortedConversations.size}") }
                        if (sortedConversations.isEmpty()) {
                            item(key = "recent-empty") { ForwardEmptyHint("暂无会话") }
                        } else {
                            items(sortedConversations.size, key = { "recent-${sortedConversations[it].id}" }) { idx ->
                                RecentConversationRow(sortedConversations[idx], selfId) {
                                    // isSending is the value captured at this composition, and the
                                    // sending lambda writes back to the same state.
                                    forwardTo(messages, scope, isSending = sending, sending = { sending = it }, nav, context, snack, container, sortedConversations[idx].id)
                                }
                            }
                        }

                        // Switching tabs replaces only the items after the tab bar; the recent
                        // section above stays in place.
                        item(key = "tabs") { ForwardTabBar(forwardTab) { forwardTab = it } }
                        when (forwardTab) {
                            ForwardTab.FRIENDS -> {
                                item(key = "friends-header") {
                                    // While there is an error the count is passed as null, and
                                    // ForwardSectionHeader then shows no number.
                                    ForwardSectionHeader("好友", if (loadingError == null) "${friends.size}" else null)
                                }
                                when {
                                    // An error takes precedence over an empty list, so a failed
                                    // load shows the retry row rather than "暂无好友".
                                    loadingError != null -> item(key = "friends-error") {
                                        ForwardErrorHint(loadingError.orEmpty()) {
                                            // The retry runs on the screen scope. loadFriends sets
                                            // loading to true, which swaps the whole list for
                                            // LoadingState until the load finishes.
                                            scope.launch { loadFriends(container, snack, setLoading = { loading = it }, setError = { loadingError = it }, setFriends = { friends = it }) }
                                        }
                                    }
                                    friends.isEmpty() -> item(key = "friends-empty") { ForwardEmptyHint("暂无好友") }
                                    else -> items(friends.size, key = { "friend-${friends[it].user.id}" }) { idx ->
                                        FriendRow(friends[idx]) {
                                            // Receives the full, unsorted conversation list so
                                            // forwardToFriend can look for an existing direct chat
                                            // with this friend.
                                            forwardToFriend(scope, isSending = sending, sending = { sending = it }, container, nav, context, snack, conversations, messages, friends[idx])
                                        }
                                    }
                                }
                            }
                            ForwardTab.GROUPS -> {
                                item(key = "groups-header") { ForwardSectionHeader("群聊", "${groups.size}") }
                                if (groups.isEmpty()) {
                                    item(key = "groups-empty") { ForwardEmptyHint("暂无群聊") }
                                } else {
                                    items(groups.size, key = { "group-${groups[it].id}" }) { idx ->
                                        GroupRow(groups[idx]) {
                                            forwardTo(messages, scope, isSending = sending, sending = { sending = it }, nav, context, snack, container, groups[idx].id)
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

/**
 * Clears the error before fetching so a stale error row disappears. On failure, setFriends is not
 * called, so the previous friend list is kept. The finally block clears loading on both paths, but
 * showSnackbar suspends until the snackbar goes away, so on failure loading stays true until then.
 */
private suspend fun loadFriends(
    container: AppContainer,
    snack: SnackbarHostState,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setFriends: (List<Friend>) -> Unit,
) {
    setLoading(true)
    setError(null)
    try {
        val list = container.social.friends()
        setFriends(list)
    } catch (e: Exception) {
        val message = e.message ?: "好友列表加载失败"
        setError(message)
        snack.showSnackbar(message)
    } finally {
        setLoading(false)
    }
}

/**
 * Sends the messages in list order, awaiting each forwardMessage before starting the next. The
 * counter is reported only after a success, so if the third of five throws, onProgress last saw 2
 * and the exception propagates to the caller. When every send succeeds, the result equals
 * messages.size; the callers use onProgress rather than this result.
 */
private suspend fun forwardAll(
    messages: List<Message>,
    container: AppContainer,
    conversationId: Long,
    onProgress: (Int) -> Unit,
): Int {
    var sent = 0
    messages.forEach { message ->
        container.chat.forwardMessage(conversationId, message)
        sent += 1
        onProgress(sent)
    }
    return sent
}

/**
 * For example, 4 messages give "已转发 4 条", while a single message gives "已转发".
 */
private fun forwardedHint(messages: List<Message>): String =
    if (messages.size > 1) "已转发 ${messages.size} 条" else "已转发"

/**
 * With 5 messages and 2 sent, this gives "已转发 2 条，剩余 3 条失败". With none sent, it gives the
 * exception message, or "转发失败" when that message is null.
 */
private fun failureHint(messages: List<Message>, sent: Int, e: Exception): String {
    return if (sent > 0) "已转发 $sent 条，剩余 ${messages.size - sent} 条失败" else e.message ?: "转发失败"
}

/**
 * Forwards into a conversation whose id is already known, from a recent row or a group row.
 */
private fun forwardTo(
    messages: List<Message>,
    scope: CoroutineScope,
    isSending: Boolean,
    sending: (Boolean) -> Unit,
    nav: Navigator,
    context: Context,
    snack: SnackbarHostState,
    container: AppContainer,
    conversationId: Long,
) {
    // Returns without launching if a forward is already running or there is nothing to send, so an
    // empty list neither pops nor toasts.
    if (isSending || messages.isEmpty()) return
    sending(true)
    scope.launch {
        // Declared outside try so the catch block can read how many messages got through before
        // the failure.
        var sent = 0
        try {
            forwardAll(messages, container, conversationId) { sent = it }
            // Pops only after every message succeeds; on failure the user stays on the picker and
            // can try again.
            nav.pop()
            showCreamToast(context, forwardedHint(messages))
        } catch (e: Exception) {
            snack.showSnackbar(failureHint(messages, sent, e))
        } finally {
            // Runs on success and failure alike, re-enabling taps and restoring the list.
            sending(false)
        }
    }
}

/**
 * Unlike forwardTo there is no empty-list check, so with no messages it still resolves the
 * conversation, pops and shows the toast.
 */
private fun forwardToFriend(
    scope: CoroutineScope,
    isSending: Boolean,
    sending: (Boolean) -> Unit,
    container: AppContainer,
    nav: Navigator,
    context: Context,
    snack: SnackbarHostState,
    conversations: List<Conversation>,
    messages: List<Message>,
    friend: Friend,
) {
    if (isSending) return
    sending(true)
    scope.launch {
        var sent = 0
        try {
            // Matches an existing non-group conversation whose peerId is this friend's user id;
            // otherwise it asks ensureDirect. If ensureDirect throws, the catch block runs with
            // sent still 0 and reports the exception message.
            val directConversation = conversations.firstOrNull { !it.isGroup() && it.peerId == friend.user.id }
                ?: container.chat.ensureDirect(friend.user.id)
            forwardAll(messages, container, directConversation.id) { sent = it }
            nav.pop()
            showCreamToast(context, forwardedHint(messages))
        } catch (e: Exception) {
            snack.showSnackbar(failureHint(messages, sent, e))
        } finally {
            sending(false)
        }
    }
}

/**
 * The subtitle, with its spacer, appears only when it is neither null nor blank.
 */
@Composable
private fun ForwardSectionHeader(text: String, subtitle: String? = null) {
    Row(
        Modifier.fillMaxWidth().background(bg).padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = textMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(subtitle, color = textSecondary, fontSize = 11.sp)
        }
    }
}

/**
 * A plain white row with secondary-coloured text, used for the empty recent, friends and groups
 * sections.
 */
@Composable
internal fun ForwardEmptyHint(text: String) {
    Box(
        Modifier.fillMaxWidth().background(cardWhite).padding(horizontal = 16.dp, vertical = 18.dp),
    ) { Text(text, color = textSecondary, fontSize = 12.sp) }
}

/**
 * The whole row is clickable, not just the "重试" label, and a tap calls onRetry.
 */
@Composable
private fun ForwardErrorHint(text: String, onRetry: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onRetry)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = textSecondary, fontSize = 12.sp)
        Text("重试", color = orange, fontSize = 12.sp)
    }
}

/**
 * Declaration order sets the tab order in ForwardTabBar, and label is the text shown on each tab.
 */
private enum class ForwardTab(val label: String) {
    FRIENDS("好友"),
    GROUPS("群聊"),
}

/**
 * The tabs share the width equally. The selected tab gets the page background with orange medium
 * text, and the others stay white with secondary normal text.
 */
@Composable
private fun ForwardTabBar(tab: ForwardTab, onSelect: (ForwardTab) -> Unit) {
    Box(
        Modifier.fillMaxWidth().background(bg).padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().background(cardWhite, RoundedCornerShape(10.dp)).padding(3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            ForwardTab.entries.forEach { item ->
                val selected = item == tab
                Box(
                    Modifier.weight(1f).background(if (selected) bg else cardWhite, RoundedCornerShape(8.dp))
                        .clickable { onSelect(item) }
                        .padding(vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        item.label,
                        color = if (selected) orange else textSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * The title falls back to "聊天" when blank. The preview falls back to the member count for groups,
 * or to "暂无消息" otherwise. The time comes from the last message, or from updatedAt when there is
 * none.
 */
@Composable
private fun RecentConversationRow(
    conversation: Conversation,
    selfId: Long,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(conversation.avatar, conversation.title, size = 44.dp, isGroup = conversation.isGroup(), radius = 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a short title take only its own width, so the
                // pinned badge sits right after it, while a long title is still ellipsized.
                Text(
                    conversation.title.ifBlank { "聊天" },
                    Modifier.weight(1f, fill = false),
                    color = textMain,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (conversation.pinned) {
                    Spacer(Modifier.width(5.dp))
                    Text(
                        "置顶",
                        Modifier.clip(RoundedCornerShape(4.dp)).background(orange.copy(alpha = 0.1f))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = orange,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            Text(
                conversation.lastPreview(selfId).ifBlank {
                    if (conversation.isGroup()) "${conversation.memberCount} 位成员" else "暂无消息"
                },
                color = textSecondary,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(TimeFmt.listTime(conversation.lastMessage?.createdAt ?: conversation.updatedAt), color = textSecondary, fontSize = 10.sp)
            Spacer(Modifier.height(3.dp))
            Text("选择", color = orange, fontSize = 12.sp)
        }
    }
    // Only recent rows draw a divider; its start inset places it to the right of the avatar and
    // spacer.
    HorizontalDivider(thickness = 0.5.dp, color = divider, modifier = Modifier.padding(start = 72.dp))
}

@Composable
private fun FriendRow(
    friend: Friend,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isGroup is not passed, so Avatar uses its default for a single user.
        Avatar(friend.user.avatar, friend.displayName, size = 44.dp, radius = 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                friend.displayName,
                color = textMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shows the friend's orangeId after the fixed "橘子号" label.
            Text("橘子号 ${friend.user.orangeId}", color = textSecondary, fontSize = 11.sp)
        }
        Text("选择", color = orange, fontSize = 12.sp)
    }
}

@Composable
private fun GroupRow(
    conversation: Conversation,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isGroup is always true here because only conversations filtered by isGroup reach this
        // row. Unlike the recent row, a blank title has no fallback.
        Avatar(conversation.avatar, conversation.title, size = 44.dp, isGroup = true, radius = 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                conversation.title,
                color = textMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text("${conversation.memberCount} 位成员", color = textSecondary, fontSize = 11.sp)
        }
        Text("选择", color = orange, fontSize = 12.sp)
    }
}
