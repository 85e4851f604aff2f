/*
 * Renders the dialog for sharing a group's card with friends and provides the selection and send
 * helpers behind it. The composable holds no state of its own. The caller owns the selected ids,
 * the cap and the loading, error and sharing flags. toggleShareSelection and shareGroup write to
 * those MutableStates, and recomposition feeds the new values back into the dialog. A selection is
 * built with toggleShareSelection, and then shareGroup sets the sharing flag, which disables both
 * buttons until its coroutine finishes.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.showCreamToast
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 分享群名片对话框的内容：标题；「最近聊天 · 置顶优先」（与好友的私聊，置顶在前、再按最近更新）；
 * 「全部好友 N 位」；底部已选计数与取消 / 分享按钮。
 */
@Composable
internal fun ShareGroupDialogContent(
    context: Context,
    loading: Boolean,
    error: String?,
    friends: List<Friend>,
    me: User?,
    conversations: List<Conversation>,
    selected: Set<Long>,
    maxShareCount: Int,
    onDismiss: () -> Unit,
    sharing: Boolean,
    onToggle: (Friend) -> Unit,
    onShare: () -> Unit,
) {
    // 与好友的私聊会话，按置顶优先、再按最近更新排序。
    val recent = remember(friends, conversations) {
        // Maps each friend's user id to its Friend, so conversations can be checked against the
        // friend list and turned back into friends; with duplicate ids the last friend wins.
        val byId = friends.associateBy { it.user.id }
        // Keeps only one-to-one conversations whose peer is a current friend, sorts them, keeps
        // the first 8 and pairs each with its Friend. getValue cannot throw because the filter
        // already checked containsKey, and remember recomputes only when either input list
        // changes.
        conversations
            .filter { !it.isGroup() && it.peerId != null && byId.containsKey(it.peerId) }
            .sortedWith(ThenByUpdatedAtDescending<Conversation>(PinnedFirstComparator<Conversation>()))
            .take(8)
            .map { byId.getValue(it.peerId!!) to it }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text("分享群名片", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text("最多选择 $maxShareCount 位好友", color = textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Branch order matters: loading hides everything else, and an error shows only when there
        // are no friends, so a failed reload still shows the friends already known.
        when {
            loading -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), color = orange, strokeWidth = 2.dp)
            }
            error != null && friends.isEmpty() -> Text(error, color = danger, fontSize = 13.sp, modifier = Modifier.padding(vertical = 24.dp))
            friends.isEmpty() -> Text("还没有好友可以分享", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 24.dp))
            else -> LazyColumn(Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
                // A friend can appear both here and in the full list, which is why the item keys
                // carry different "recent-" and "friend-" prefixes; LazyColumn keys must be
                // unique.
                if (recent.isNotEmpty()) {
                    item(key = "recent-header") { ShareSectionHeader("最近聊天", "置顶优先") }
                    items(recent, key = { "recent-${it.first.user.id}" }) { (friend, conv) ->
                        FriendShareRow(friend, friend.user.id in selected, conv.lastPreview(me?.id ?: 0L)) { onToggle(friend) }
                    }
                }
                // The count is the size of the whole friend list, not of the recent subset.
                item(key = "all-header") { ShareSectionHeader("全部好友", "${friends.size} 位") }
                items(friends, key = { "friend-${it.user.id}" }) { friend ->
                    FriendShareRow(friend, friend.user.id in selected, null) { onToggle(friend) }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            Text("已选 ${selected.size}/$maxShareCount", color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss, enabled = !sharing) { Text("取消", color = textSecondary) }
            // Share needs at least one selection and no send in progress; its colour reflects only
            // whether anything is selected.
            TextButton(onClick = onShare, enabled = !sharing && selected.isNotEmpty()) {
                Text(if (sharing) "分享中…" else "分享", color = if (selected.isNotEmpty()) orange else textSecondary, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** 勾选 / 取消一个好友；已满上限时只提示。 */
internal fun toggleShareSelection(
    context: Context,
    selected: MutableState<Set<Long>>,
    maxCount: MutableState<Int>,
    friend: Friend,
) {
    // Deselecting is always allowed, even at the cap; only adding is checked. With a cap of 3 and
    // 3 selected, tapping a fourth friend shows a toast and changes nothing, while tapping a
    // selected one drops the count to 2.
    val id = friend.user.id
    if (id in selected.value) {
        // A new set is assigned rather than mutated in place, so Compose sees the change.
        selected.value = selected.value - id
        return
    }
    if (selected.value.size >= maxCount.value) {
        showCreamToast(context, "最多选择 ${maxCount.value} 位好友")
        return
    }
    selected.value = selected.value + id
}

/** 把群名片分享给所选好友：成功后回报发送数与失败昵称并关闭；失败留在对话框提示。 */
internal fun shareGroup(
    scope: CoroutineScope,
    sharing: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    container: AppContainer,
    groupId: Long,
    onShared: (Int, List<String>) -> Unit,
    onDismiss: () -> Unit,
    context: Context,
    friends: MutableState<List<Friend>>,
) {
    // Ignores repeat taps and empty selections; sharing is set synchronously before launch, so a
    // second call arriving before the coroutine starts returns here.
    if (sharing.value || selected.value.isEmpty()) return
    sharing.value = true
    scope.launch {
        try {
            val result = container.social.shareGroup(groupId, selected.value.toList())
            // Failed ids are turned into display names through the current friend list; ids with
            // no matching friend are silently left out of the names.
            val failedNames = friends.value.filter { it.user.id in result.failed }.map { it.displayName }
            onShared(result.sent, failedNames)
            // The dialog closes only on success; on an exception it stays open with a toast so the
            // user can retry.
            onDismiss()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as a share failure.
            throw e
        } catch (e: Exception) {
            showCreamToast(context, e.message ?: "分享失败，请稍后重试")
        } finally {
            // Runs on success, failure and cancellation, re-enabling both buttons.
            sharing.value = false
        }
    }
}
