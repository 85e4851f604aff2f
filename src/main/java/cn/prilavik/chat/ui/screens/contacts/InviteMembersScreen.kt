/*
 * Lets the user pick friends to add to one group and submits them in a single invite call. On
 * entry, load fetches the group's member ids and then the friend list. The candidate list is
 * derived from both. Row taps toggle ids in the selection set. The bottom button sends that set,
 * then compares the returned member list with the earlier member ids to build a snackbar summary
 * before leaving the screen. The member-id set therefore serves twice: once to hide existing
 * members from the list and once to count skipped ids after the invite.
 */
package cn.prilavik.chat.ui.screens.contacts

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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarDuration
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.components.UserAvatar
import cn.prilavik.chat.ui.components.bounceClick
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.dividerColor
import cn.prilavik.chat.ui.theme.textPrimary
import cn.prilavik.chat.ui.theme.textSecondary

import kotlinx.coroutines.launch

/**
 * 邀请好友进群。已在群里的好友会过滤掉。
 * 群成员信息被隐藏时（membersHidden=true），无法准确排除已在群里的好友——
 * 改为显示全部好友，提示用户可能有重复。
 */
@Composable
fun InviteMembersScreen(container: AppContainer, nav: Navigator, groupId: Long) {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    // Ids of users already in the group as of the last successful load; used for both filtering
    // and the skipped count.
    var existingIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var membersHidden by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Selected friend user ids; a Set so toggling the same friend twice cannot add a duplicate.
    var selected by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Guards against a second submit while a request is in flight; it is cleared in the finally
    // block whatever the outcome.
    var inviting by remember { mutableStateOf(false) }

    // Group detail is fetched before friends, so a failure there skips the friend request and only
    // sets error. It leaves loading alone; each caller wraps it with its own loading toggles.
    // Clearing error on success is what lets a retry leave the error view.
    suspend fun load() {
        try {
            val detail = container.social.groupDetail(groupId)
            existingIds = detail.members.map { it.user.id }.toSet()
            membersHidden = detail.membersHidden
            friends = container.social.friends()
            error = null
        } catch (e: Exception) { error = e.message ?: "加载失败，请稍后重试" }
    }
    // Keyed on groupId so the load runs again for a different group. Because load catches its own
    // exceptions, loading always becomes false here.
    LaunchedEffect(groupId) {
        load()
        loading = false
    }

    // Recomputed only when one of the three keys changes. Example: friends with ids 1, 2, 3 and
    // existingIds {2} give [1, 3]. With membersHidden true all three are kept.
    val candidates = remember(friends, existingIds, membersHidden) {
        if (membersHidden) friends
        else friends.filter { it.user.id !in existingIds }
    }

    PageScaffold(title = "邀请成员", onBack = { nav.pop() }, hostState = snackbarHostState) {
        Column(Modifier.fillMaxSize().padding(it)) {
            Text(
                if (selected.isEmpty()) "选择要邀请的好友"
                else "已选择 ${selected.size} 人",
                color = textSecondary, fontSize = 12.sp,
                modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 6.dp)
            )
            // Waits for loading to finish so the note does not flash before group detail has
            // arrived.
            if (membersHidden && !loading) {
                Text(
                    "该群成员信息已隐藏，已入群的好友可能仍显示在列表中，邀请时会自动跳过。",
                    color = textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 6.dp)
                )
            }
            // weight(1f) gives the list all height left over after the header texts, keeping the
            // invite bar pinned at the bottom.
            Box(Modifier.weight(1f)) {
                // Branch order matters: a reload shows the spinner even while an old error is
                // still set, and the empty state appears only after loading succeeded.
                when {
                    loading -> LoadingState()
                    error != null -> ErrorState(error = error!!, onRetry = {
                        scope.launch { loading = true; load(); loading = false }
                    })
                    candidates.isEmpty() -> EmptyState(
                        icon = Icons.Outlined.GroupAdd,
                        title = "没有可邀请的好友",
                        subtitle = if (membersHidden) "该群成员信息已隐藏，可邀请的好友会显示在这里"
                                   else "好友都已在群里，或先去添加好友"
                    )
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Keys are user ids, so each id must appear only once in candidates;
                        // LazyColumn rejects duplicate keys.
                        items(candidates, key = { it.user.id }) { c ->
                            val isSel = c.user.id in selected
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable {
                                        // isSel is captured at composition. The row click and the
                                        // checkbox apply the same toggle, so both stay in sync
                                        // with selected.
                                        selected = if (isSel) selected - c.user.id
                                                   else selected + c.user.id
                                    }
                                    .padding(horizontal = 20.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(checked = isSel, onCheckedChange = {
                                    selected = if (isSel) selected - c.user.id
                                               else selected + c.user.id
                                })
                                Spacer(Modifier.width(12.dp))
                                UserAvatar(c.user, 40.dp)
                                Spacer(Modifier.width(12.dp))
                                Text(c.user.nickname, color = textPrimary, fontSize = 15.sp)
                            }
                        }
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                }
            }
            Surface(color = cardWhite) {
                Column {
                    HorizontalDivider(color = dividerColor)
                    // The button is enabled only when the selection is non-empty and no invite is running.
                    PrimaryButton(
                        text = if (inviting) "邀请中…" else "邀请",
                        enabled = selected.isNotEmpty() && !inviting,
                        loading = inviting,
                        modifier = Modifier.fillMaxWidth().padding(16.dp).bounceClick(),
                        onClick = {
                            if (inviting) return@PrimaryButton
                            inviting = true
                            scope.launch {
                                try {
                                    // Snapshot of the selection at click time, so changes made
                                    // while the request runs do not alter the counts.
                                    val ids = selected.toList()
                                    // addGroupMembers returns the whole member list, so friends who
                                    // were already members count as skipped, not as invited.
                                    val nowIn = container.social.addGroupMembers(groupId, ids).map { m -> m.user.id }.toSet()
                                    // Example: ids [1, 2, 3], existingIds {2}, returned members
                                    // {1, 2, 3, 4} give skipped [2] and applied 2. The message is
                                    // then "已邀请 2 人，1 人已在群里跳过".
                                    val skipped = ids.filter { id -> id in existingIds }
                                    val applied = ids.count { id -> id in nowIn && id !in existingIds }
                                    val skippedMsg = if (skipped.isNotEmpty()) "，${skipped.size} 人已在群里跳过" else ""
                                    // The last branch covers a response where no selected id
                                    // counts as newly present and none was already a member.
                                    val msg = when {
                                        applied > 0 -> "已邀请 $applied 人$skippedMsg"
                                        skipped.isNotEmpty() -> "选中的好友都已在群里"
                                        else -> "邀请已提交"
                                    }
                                    // showSnackbar suspends until the snackbar is dismissed, so
                                    // the screen pops only after the short message has been shown.
                                    snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
                                    nav.pop()
                                } catch (e: Exception) {
                                    // On failure the screen stays open with the selection intact,
                                    // so the user can press invite again.
                                    snackbarHostState.showSnackbar(e.message ?: "邀请失败")
                                } finally { inviting = false }
                            }
                        }
                    )
                }
            }
        }
    }
}
