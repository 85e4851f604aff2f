/*
 * Shows the friends in one contact group, or all friends when no group id is given, and lets the
 * user edit that group's membership. The screen composable holds all state. The `load` step fills
 * the friend list and the group, and reruns on retry. `startManage` seeds the selection from the
 * group's current members before `MemberPicker` edits it. `saveMembers` sends the selection to
 * `container.social` and hands the server's returned group back to the screen. Calls must run in
 * that order: load, then manage, then save.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.ui.components.EmptyState
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.SearchField
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.Primary
import cn.prilavik.chat.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ContactGroupDetailScreen(container: AppContainer, nav: Navigator, groupId: Long?, title: String = "") {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var group by remember { mutableStateOf<ContactGroup?>(null) }
    var friends by remember { mutableStateOf<List<Friend>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var managing by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Set<Long>>(emptySet()) }
    var saving by remember { mutableStateOf(false) }

    // Keyed on groupId, so opening a different group cancels the running load and starts a new
    // one. The loading flag is cleared only after load has pushed friends, group and error through
    // the callbacks.
    LaunchedEffect(groupId) {
        loading = true
        load(container, groupId, { friends = it }, { group = it }, { error = it })
        loading = false
    }

    val isAll = groupId == null
    // A null groupId always gets the fixed all-friends title. Otherwise the group name is used,
    // and a blank name falls back to the title argument. While the group is still null, or name
    // and title are both blank, the chain ends as "" and shows the fallback: with group null and
    // title "Work", the result is "分组", not "Work".
    val displayTitle = (if (isAll) "我的好友" else group?.name?.ifBlank { title }).orEmpty().ifBlank { "分组" }
    val memberIds = group?.memberIds?.toSet().orEmpty()
    val visibleFriends = if (isAll) friends else friends.filter { memberIds.contains(it.user.id) }
    // The count comes from the group's member ids, not from visibleFriends. Ids that don't match a
    // loaded friend are still counted, so the subtitle can exceed the number of rows shown.
    val subtitle = if (isAll) "全部好友" else "共 ${memberIds.size} 人"

    PageScaffold(
        title = displayTitle,
        subtitle = subtitle,
        onBack = { if (managing) managing = false else nav.pop() },
        actions = {
            if (groupId != null && !managing && group != null) {
                // Shown only for a loaded, real group outside manage mode. The all-friends view
                // has no membership to edit.
                TextButton(onClick = { startManage(memberIds, { selected = it }, { managing = true }) }) {
                    Text("管理成员", color = Primary, fontWeight = FontWeight.Bold)
                }
            }
            if (managing) {
                TextButton(
                    onClick = {
                        saveMembers(
                            scope = scope,
                            group = group,
                            saving = saving,
                            container = container,
                            snackbarHostState = snackbarHostState,
                            selected = selected,
                            onSetSaving = { saving = it },
                            onGroupUpdated = { updated ->
                                group = updated
                                managing = false
                            }
                        )
                    },
                    enabled = !saving
                ) { Text("保存", color = Primary, fontWeight = FontWeight.Bold) }
            }
        },
        snackbarHostState = snackbarHostState
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(Bg)) {
            // Branch order matters. Loading and error win over everything. An empty friend list
            // hides the picker too. Manage mode is checked before the empty-group case, so a group
            // with no members can still be edited.
            when {
                loading -> LoadingState()
                error != null -> ErrorState(error.orEmpty()) {
                    // Retry runs in the screen's scope rather than the LaunchedEffect. It repeats
                    // the same load and loading toggling, and the error branch stays visible until
                    // load clears error on success.
                    scope.launch {
                        loading = true
                        load(container, groupId, { friends = it }, { group = it }, { error = it })
                        loading = false
                    }
                }
                friends.isEmpty() -> EmptyState(
                    icon = Icons.Outlined.People,
                    title = "还没有好友",
                    message = "添加好友后可以分组管理",
                    actionText = "添加好友",
                    onAction = { nav.push(Route.AddFriend) }
                )
                // The picker lists every friend, not only current members, because selection
                // decides the whole new member list. Leaving with back drops the edits without
                // saving.
                managing -> MemberPicker(
                    list = friends,
                    set = selected,
                    onToggle = { id ->
                        selected = if (selected.contains(id)) selected - id else selected + id
                    },
                    onSelectAll = { selected = friends.map { it.user.id }.toSet() },
                    onClear = { selected = emptySet() }
                )
                visibleFriends.isEmpty() -> EmptyState(
                    icon = Icons.Outlined.People,
                    title = "分组里还没有好友",
                    message = "点右上角「管理成员」把好友加入分组",
                    actionText = "管理成员",
                    onAction = { startManage(memberIds, { selected = it }, { managing = true }) }
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keys are built from user ids, and a lazy list needs unique keys, so friend
                    // ids must be distinct. The row content comes from ItemContent and is not
                    // defined here.
                    items(visibleFriends.size, key = { "group-member-${visibleFriends[it].user.id}" }) { index ->
                        ItemContent(visibleFriends, nav).invoke(this, index)
                    }
                    item(key = "group-detail-bottom") { BottomSpacer() }
                }
            }
        }
    }
}

@Composable
private fun MemberPicker(
    list: List<Friend>,
    set: Set<Long>,
    onToggle: (Long) -> Unit,
    onSelectAll: () -> Unit,
    onClear: () -> Unit
) {
    var query by remember { mutableStateOf("") }
    // Recomputed only when the list or the query changes. The query is trimmed first, so a query
    // of only spaces shows the full list.
    val filtered = remember(list, query) {
        val q = query.trim()
        if (q.isBlank()) list else list.filter {
            // A friend matches when either displayName or orangeId contains the query, ignoring
            // case. For query "li", both "Lily" and an orangeId holding "LI" pass.
            it.user.displayName.contains(q, ignoreCase = true) || it.user.orangeId.contains(q, ignoreCase = true)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(CardWhite).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count covers the whole selection, including friends hidden by the current
            // search.
            Text("已选 ${set.size} 人", color = TextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onSelectAll) { Text("全选", color = Primary, fontSize = 12.sp) }
            TextButton(onClick = onClear) { Text("清空", color = Primary, fontSize = 12.sp) }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Divider)
        SearchField(
            query = query,
            onChange = { query = it },
            placeholder = "搜索昵称或橘子号",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
        if (filtered.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                // The message tells apart having no friends at all from a search with no hits.
                Text(
                    if (list.isEmpty()) "还没有好友" else "没有找到匹配的好友",
                    color = TextSecondary,
                    fontSize = 12.sp
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(filtered, key = { "pick-${it.user.id}" }) { friend ->
                    Row(
                        Modifier.fillMaxWidth().background(CardWhite).clickable { onToggle(friend.user.id) }.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox and the row's clickable call the same toggle. Tapping
                        // either one flips the id once.
                        Checkbox(
                            checked = set.contains(friend.user.id),
                            onCheckedChange = { onToggle(friend.user.id) },
                            colors = CheckboxDefaults.colors(checkedColor = Primary, checkmarkColor = Color.White)
                        )
                        Spacer(Modifier.width(6.dp))
                        Column(Modifier.weight(1f)) {
                            Text(friend.user.displayName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("橘子号 ${friend.user.orangeId}", color = TextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                item(key = "picker-bottom") { BottomSpacer() }
            }
        }
    }
}

/**
 * Friends are fetched and published before the group lookup. If the group is then missing, the
 * friend list is already updated while the error message is set. With a null groupId the group
 * callback is never called. Any exception becomes an error string, and onError(null) clears the
 * error only when every step succeeded.
 */
private suspend fun load(
    container: AppContainer,
    groupId: Long?,
    onFriends: (List<Friend>) -> Unit,
    onGroup: (ContactGroup?) -> Unit,
    onError: (String?) -> Unit
) {
    try {
        onFriends(container.social.friends())
        if (groupId != null) {
            // Picks the group out of the full group list by id. A missing id becomes an exception,
            // so it is reported the same way as a network failure.
            val found = container.social.contactGroups().firstOrNull { it.id == groupId }
                ?: throw IllegalStateException("分组不存在或已被删除")
            onGroup(found)
        }
        onError(null)
    } catch (e: Exception) {
        onError(e.message ?: "加载失败，请稍后重试")
    }
}

/** [load] 的状态版本：结果写入各个 MutableState（供 [loadContactGroup] 使用）。 */
internal suspend fun loadGroupDetail(
    container: AppContainer,
    groupId: Long?,
    friends: MutableState<List<Friend>>,
    group: MutableState<ContactGroup?>,
    error: MutableState<String?>
) = load(container, groupId, { friends.value = it }, { group.value = it }, { error.value = it })

private fun startManage(memberIds: Set<Long>, setSelected: (Set<Long>) -> Unit, startManaging: () -> Unit) {
    // Starts the selection from the group's current members. Saving without changes then sends
    // back the same set instead of an empty one.
    setSelected(memberIds)
    startManaging()
}

private fun saveMembers(
    scope: CoroutineScope,
    group: ContactGroup?,
    saving: Boolean,
    container: AppContainer,
    snackbarHostState: SnackbarHostState,
    selected: Set<Long>,
    onSetSaving: (Boolean) -> Unit,
    onGroupUpdated: (ContactGroup) -> Unit
) {
    // With no loaded group there is nothing to save. The saving check stops a second request while
    // one is in flight, on top of the disabled button.
    val current = group ?: return
    if (saving) return
    // Set before launching, so the next recomposition already disables the save button before the
    // network call begins.
    onSetSaving(true)
    scope.launch {
        try {
            // The server's returned group replaces local state, so the member ids and the snackbar
            // count reflect what was actually stored, not the local selection.
            val updated = container.social.setContactGroupMembers(current.id, selected.toList())
            onGroupUpdated(updated)
            snackbarHostState.showSnackbar("已更新分组，共 ${updated.memberIds.size} 人")
        } catch (e: Exception) {
            // On failure manage mode and the selection are kept, so the user can retry the save.
            snackbarHostState.showSnackbar(e.message ?: "保存失败，请稍后重试")
        } finally {
            // Runs on success and on failure alike, so the save button is re-enabled in both
            // cases.
            onSetSaving(false)
        }
    }
}
