/*
 * Shows a dialog that sends a group's card to friends the user picks. It loads the friend list
 * once, then shows a spinner, an error, an empty notice or the list. The list puts up to 6 friends
 * from recent one-to-one conversations first and every other friend after them. The `selected` and
 * `sharing` state holders are passed into `shareAction`, whose coroutine reads the picked ids,
 * calls `container.cards.sendCardHttp` and writes `sharing` back so the dialog locks its buttons
 * while the send runs.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.theme.ColorBorder
import cn.prilavik.chat.ui.theme.ColorOrangeDark
import cn.prilavik.chat.ui.theme.ColorOrangeSoft
import cn.prilavik.chat.ui.theme.ColorTextMuted
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/** Dialog that sends the group's card to the selected friends. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShareGroupDialog(
    container: AppContainer,
    groupId: Long,
    onDismiss: () -> Unit,
    onShared: (ok: Int, names: List<String>) -> Unit,
) {
    // Captured once so the row builder can pass it to `formatRecentTime` and `shareAction` can
    // show a Toast after the composable has moved on.
    val context = LocalContext.current
    // Scope tied to this dialog's composition, so a send launched by `shareAction` belongs to the
    // dialog.
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner until the load in `LaunchedEffect`
    // finishes.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    val me by container.me.collectAsState()
    // Conversations — source of "近期聊过的好友" ordering (most-recent chats first).
    val conversations by container.conversations.collectAsState()
    // Kept as a `MutableState` object rather than a delegated var because `shareAction` receives
    // the holder itself and reads `.value` when the coroutine runs. It holds friend user ids, so a
    // friend can be selected only once.
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // True only while a send runs. It blocks outside dismissal, the cancel text and the share
    // button.
    val sharing = remember { mutableStateOf(false) }

    // Cap on how many friends can be picked. It is read-only here. The recent section's `take(6)`
    // is a separate limit that happens to match it.
    val maxCount by remember { mutableStateOf(6) }

    // The `Unit` key runs the load once for the dialog's lifetime. A failure stores its message,
    // or a fallback text when the message is null. `finally` clears `loading` on both paths, so
    // the spinner always gives way to the error, empty or list branch.
    LaunchedEffect(Unit) {
        try {
            friends = container.contacts.listFriends()
        } catch (e: Exception) {
            error = e.message ?: "加载好友失败"
        } finally {
            loading = false
        }
    }

    // Back presses and outside taps are ignored during a send, so the dialog cannot close in the
    // middle of a request.
    BasicAlertDialog(onDismissRequest = { if (!sharing.value) onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp,
            modifier = Modifier.fillMaxWidth(0.92f),
        ) {
            Column(modifier = Modifier.padding(18.dp, 18.dp)) {
                Text(
                    "分享群名片",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextMain,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "选择好友，群名片会以卡片消息发送给对方",
                    fontSize = 12.sp,
                    color = TextSecondary,
                )
                Spacer(Modifier.height(12.dp))

                // The order of the branches matters. Loading wins over everything, and an error
                // hides the empty notice, because `friends` stays empty when the load fails.
                when {
                    loading -> {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(180.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                strokeWidth = 2.5.dp,
                                color = Orange,
                            )
                        }
                    }
                    error != null -> {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(180.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // `error` is a delegated var, so it can't be smart-cast to non-null.
                            // The elvis keeps the argument non-null even though this branch
                            // already checked it.
                            Text(
                                error ?: "加载好友失败",
                                fontSize = 13.sp,
                                color = TextSecondary,
                            )
                        }
                    }
                    friends.isEmpty() -> {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(180.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "还没有好友，先添加好友再分享",
                                fontSize = 13.sp,
                                color = TextSecondary,
                            )
                        }
                    }
                    else -> {
                        // Build: most-recent conversation peers first, fall back to friend order.
                        val myId = me?.id ?: 0L
                        // Only one-to-one conversations with a peer that is in `friends` are kept,
                        // newest `updatedAt` first, with ties broken by higher id. For example,
                        // id4 (peer 7, at 90), id2 (peer 9, at 80), id1 (peer 7, at 50) and id5
                        // (peer 42, not a friend) give (7,id4),(9,id2),(7,id1). `distinctBy` then
                        // drops (7,id1), keeping each friend's newest chat.
                        val orderedFriends = conversations
                            .filter { !it.isGroup && it.peerId != null }
                            .sortedWith(
                                compareByDescending<Conversation> { it.updatedAt }
                                    .thenByDescending { it.id }
                            )
                            .mapNotNull { c -> friends.find { it.user.id == c.peerId }?.let { it to c } }
                            .distinctBy { it.first.user.id }
                            .take(6)    // show up to 6 chat-recency friends, rest under "全部好友"

                        // Caps the scroll area at 360dp. Longer lists scroll inside the dialog
                        // instead of stretching it.
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 360.dp),
                        ) {
                            // Both headers appear only when some recent friend exists. Otherwise
                            // `remaining` is the whole friend list, shown with no header.
                            if (orderedFriends.isNotEmpty()) {
                                item(key = "recent-header") { SectionHeader("近期聊过的好友") }
                                // The "recent-" prefix keeps these keys apart from the header keys
                                // and from the plain id keys of the rows below. LazyColumn keys
                                // must be unique across all items.
                                items(
                                    items = orderedFriends,
                                    key = { "recent-${it.first.user.id}" },
                                ) { (f, c) ->
                                    val isSel = f.user.id in selected.value
                                    // Deselecting always works, but adding only works below
                                    // `maxCount`. With 6 friends selected, a tap on an unselected
                                    // row does nothing.
                                    val canAdd = selected.value.size < maxCount
                                    RecentFriendRow(
                                        friend = f,
                                        recentTimeText = formatRecentTime(c.updatedAt, context),
                                        isSelected = isSel,
                                        onClick = {
                                            if (isSel) selected.value = selected.value - f.user.id
                                            else if (canAdd) selected.value = selected.value + f.user.id
                                        },
                                    )
                                }
                                item(key = "all-header") { SectionHeader("全部好友") }
                            }
                            // Remaining friends not already in the recency list
                            val remaining = friends.filter { f ->
                                orderedFriends.none { it.first.user.id == f.user.id }
                            }
                            // Keeps the original friend order and leaves out anyone already shown
                            // as recent, so each friend appears in exactly one row.
                            items(
                                items = remaining,
                                key = { it.user.id },
                            ) { f ->
                                val isSel = f.user.id in selected.value
                                // Evaluated when the row composes and captured by its click
                                // lambda. Each selection change recomposes the rows, which
                                // refreshes it.
                                val canAdd = selected.value.size < maxCount
                                AllFriendRow(
                                    friend = f,
                                    isSelected = isSel,
                                    onClick = {
                                        if (isSel) selected.value = selected.value - f.user.id
                                        else if (canAdd) selected.value = selected.value + f.user.id
                                    },
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
                // Bottom row: count + actions.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Reads, for example, 3/6. The text turns `Danger` once the count reaches the
                    // cap.
                    Text(
                        text = "已选 ${selected.value.size}/$maxCount",
                        fontSize = 12.sp,
                        color = if (selected.value.size >= maxCount) Danger else TextSecondary,
                    )
                    Spacer(Modifier.weight(1f))
                    // Disabled during a send. Otherwise it calls `onDismiss` directly, and the
                    // selection is simply dropped with the dialog.
                    Text(
                        text = "取消",
                        fontSize = 14.sp,
                        color = TextSecondary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(enabled = !sharing.value, onClick = onDismiss)
                            .padding(14.dp, 9.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Share button – disabled when nothing selected or sharing in progress.
                    val shareEnabled = selected.value.isNotEmpty() && !sharing.value
                    val shareBg = if (shareEnabled) Orange else Orange.copy(alpha = 0.45f)
                    // `shareAction` is called on every recomposition, so the lambda it returns
                    // always captures the current `friends` list and state holders.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(shareBg)
                            .clickable(
                                enabled = shareEnabled,
                                onClick = shareAction(
                                    scope = scope,
                                    sharing = sharing,
                                    selected = selected,
                                    container = container,
                                    groupId = groupId,
                                    onShared = onShared,
                                    onDismiss = onDismiss,
                                    context = context,
                                    friends = friends,
                                ),
                            )
                            .padding(18.dp, 9.dp),
                    ) {
                        // The label switches to an in-progress text while `sharing` is true.
                        Text(
                            text = if (sharing.value) "分享中…" else "分享",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/** Async share action — fires when the user taps "分享" with ≥1 friend selected. */
private fun shareAction(
    scope: kotlinx.coroutines.CoroutineScope,
    sharing: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<Set<Long>>,
    container: AppContainer,
    groupId: Long,
    onShared: (Int, List<String>) -> Unit,
    onDismiss: () -> Unit,
    context: android.content.Context,
    friends: List<Friend>,
): () -> Unit = {
    scope.launch {
        // Set before the network call, so the recomposition disables the buttons and dismissal
        // while the request is pending.
        sharing.value = true
        // Copies the selection as a list, so the ids sent and the names built from them line up
        // index by index.
        val ids = selected.value.toList()
        // Any id not found in `friends` gets a generic fallback name. The list has one name per
        // selected id, whether or not that friend's send later succeeds.
        val names = ids.map { id -> friends.find { it.user.id == id }?.user?.name ?: "好友" }
        try {
            // One call carries all selected peers, and `results` is read as one status per entry.
            val results = container.cards.sendCardHttp(
                peers = ids,
                kind = CardKind.GROUP,
                cardId = groupId,
            )
            // Only entries equal to true count as successes. For example, results [true, false,
            // true] give 2, while `names` still holds all three names.
            val okCount = results.count { it == true }
            // The success callback runs before `onDismiss`, so the caller receives the count and
            // names while the dialog is still open.
            onShared(okCount, names)
            // Reached only when the call does not throw. On failure the dialog stays open with the
            // selection intact, so the user can tap again.
            onDismiss()
        } catch (e: Exception) {
            // Shows the exception message. It may read "null" when the exception carries no
            // message.
            Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            // Resets on both success and failure, which re-enables the buttons when the dialog
            // stays open after an error.
            sharing.value = false
        }
    }
}

/**
 * Small muted label placed above the recent section and the full friend section.
 */
@Composable
private fun SectionHeader(label: String) {
    Text(
        text = label,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        color = ColorTextMuted,
        letterSpacing = 1.2.sp,
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 6.dp),
    )
}

/** 近期聊过的好友 row — avatar + name + recency time + check circle. */
@Composable
private fun RecentFriendRow(
    friend: Friend,
    recentTimeText: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the tap target. Its handler is the toggle built by the dialog, which
    // enforces the selection cap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty URL is treated like a missing one, so the initial-letter fallback is used
        // instead of loading a blank address.
        val avatarUrl = friend.user.avatarUrl?.takeIf { it.isNotEmpty() }
        if (avatarUrl != null) {
            // A radius of 21dp is half of 42dp, so the clip makes a full circle.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(21.dp)),
            ) {
                // `BoxWithText` is given as `errorPlaceholder` at the same 42dp size, so it fits
                // the same circular slot.
                RemoteImage(
                    url = avatarUrl,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    errorPlaceholder = {
                        BoxWithText(
                            text = friend.user.name.take(1),
                            size = 42.dp,
                            fontSize = 14.sp,
                        )
                    },
                )
            }
        } else {
            // Without a URL the fallback is drawn unclipped, so it keeps `BoxWithText`'s own
            // rounded-square corners. An empty name shows no letter.
            BoxWithText(
                text = friend.user.name.take(1),
                size = 42.dp,
                fontSize = 14.sp,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Takes the leftover width, which pushes the check circle to the row's right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                friend.user.name,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = TextMain,
            )
            Text(
                recentTimeText,
                fontSize = 11.sp,
                color = ColorTextMuted,
            )
        }
        // Selection check circle
        val checkColor = if (isSelected) Orange else ColorBorder
        val iconBg = if (isSelected) Orange else Color.Transparent
        // A selected row shows a filled orange circle with a white check. An unselected row shows
        // an empty circle outlined in the border color.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(iconBg)
                .border(2.dp, checkColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (isSelected) {
                Icon(
                    Icons.Rounded.Check,
                    contentDescription = "selected",
                    tint = Color.White,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}

/** Simple all-friends row with checkbox-style toggle. */
@Composable
private fun AllFriendRow(
    friend: Friend,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // Same layout as the recent row, but smaller: a 38dp avatar, a 22dp check and no time line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // As in the recent row, an empty URL falls back to the initial letter.
        val avatarUrl = friend.user.avatarUrl?.takeIf { it.isNotEmpty() }
        if (avatarUrl != null) {
            // A radius of 19dp is half of 38dp, so the avatar is clipped to a circle.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(19.dp)),
            ) {
                RemoteImage(
                    url = avatarUrl,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    errorPlaceholder = {
                        BoxWithText(
                            text = friend.user.name.take(1),
                            size = 38.dp,
                            fontSize = 13.sp,
                        )
                    },
                )
            }
        } else {
            BoxWithText(
                text = friend.user.name.take(1),
                size = 38.dp,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            friend.user.name,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
            color = TextMain,
        )
        val checkColor = if (isSelected) Orange else ColorBorder
        val iconBg = if (isSelected) Orange else Color.Transparent
        // Same selected and unselected styling as the recent row's check circle, at 22dp with a
        // 12dp icon.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(iconBg)
                .border(2.dp, checkColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (isSelected) {
                Icon(
                    Icons.Rounded.Check,
                    contentDescription = "selected",
                    tint = Color.White,
                    modifier = Modifier.size(12.dp),
                )
            }
        }
    }
}

/** Avatar box with centered text – used as the generic avatar fallback. */
@Composable
private fun BoxWithText(
    text: String,
    size: androidx.compose.ui.unit.Dp,
    fontSize: androidx.compose.ui.unit.TextUnit,
) {
    // The corner radius is 21% of the size. A 42dp box gets 8.82dp corners and a 38dp box gets
    // 7.98dp, so the shape is a rounded square unless a parent clips it.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape((size.value * 0.21f).dp))
            .background(ColorOrangeSoft),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            color = ColorOrangeDark,
        )
    }
}
