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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ContactGroup
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.CountBadge
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.InputDialog
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.components.SearchField
import cn.prilavik.chat.ui.components.SmallActionButton
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.bg
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.Pinyin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 「我的好友」分区的 id（[ContactRow.Section.id]）。 */
private const val FRIENDS_SECTION_ID = "friends"

/**
 * 通讯录 Tab：搜索、新的朋友 / 群聊入口，以及 分组 / 好友 / 群聊 三个页签。
 * 好友页按拼音首字母分段，右侧字母索引可跳转。
 */
@Composable
fun ContactsScreen(container: AppContainer, nav: Navigator) {
    val appState = container.appState
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val conversations by appState.conversations.collectAsStateWithLifecycle()
    val pendingFriendRequests by appState.pendingFriendRequests.collectAsStateWithLifecycle()

    var tab by rememberSaveable { mutableStateOf(ContactTab.FRIENDS) }
    val friends = remember { mutableStateOf<List<Friend>>(emptyList()) }
    val contactGroups = remember { mutableStateOf<List<ContactGroup>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var collapsed by remember { mutableStateOf<Set<String>>(emptySet()) }
    // 分组的新建 / 重命名 / 删除对话框与进行中标记（提示条在各自协程里显示，不占住 busy）。
    var createOpen by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<ContactGroup?>(null) }
    var deleteTarget by remember { mutableStateOf<ContactGroup?>(null) }
    val groupBusy = remember { mutableStateOf(false) }

    val groups = remember(conversations) { conversations.filter { it.isGroup() } }
    val searching = query.isNotBlank()
    val contacts = remember(friends.value, query, collapsed) { buildContactRows(friends.value, query, collapsed) }
    // 字母 → 该字母分段标题在列表中的位置，供右侧索引跳转。
    val letterTargets = remember(contacts) {
        contacts.withIndex()
            .filter { it.value is ContactRow.Letter }
            .associate { (it.value as ContactRow.Letter).letter to it.index }
    }
    // 搜索时只看好友结果。
    val shownTab = if (searching) ContactTab.FRIENDS else tab

    LaunchedEffect(Unit) {
        ReloadContactsAction(loading, container, appState, snack, friends, contactGroups, error)()
    }
    LaunchedEffect(Unit) {
        appState.events.collect(ContactsScreenCollector(container, appState, snack, friends, contactGroups, error))
    }

    val onAddFriend = { nav.push(Route.AddFriend) }
    val onFriendClick = { f: Friend -> nav.push(Route.UserProfile(f.user.id)) }
    val onCreateGroup = { nav.push(Route.CreateGroup) }

    PageScaffold(
        title = "通讯录",
        actions = {
            IconButton(onClick = onAddFriend) { Icon(Icons.Filled.PersonAdd, contentDescription = "添加好友") }
        },
        snackbarHostState = snack,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(bg)) {
            SearchField(
                value = query,
                onChange = { query = it },
                placeholder = "搜索好友昵称 / 备注 / 橘子号",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            )
            if (!searching) {
                ContactEntryRow(Icons.Filled.PersonAdd, "新的朋友", pendingFriendRequests) { nav.push(Route.NewFriends) }
                HorizontalDivider(Modifier.padding(start = 66.dp), thickness = 0.5.dp, color = divider)
                ContactEntryRow(Icons.Filled.Groups, "群聊", 0) { nav.push(Route.Groups) }
                Spacer(Modifier.height(8.dp))
                TabRow(
                    selectedTabIndex = tab.ordinal,
                    containerColor = cardWhite,
                    contentColor = orange,
                    indicator = { positions ->
                        TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(positions[tab.ordinal]), color = orange)
                    },
                ) {
                    ContactTab.entries.forEach { t ->
                        Tab(
                            selected = t == tab,
                            onClick = { tab = t },
                            text = {
                                Text(
                                    t.label,
                                    color = if (t == tab) orange else textSecondary,
                                    fontWeight = if (t == tab) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            },
                        )
                    }
                }
            }
            Box(Modifier.fillMaxWidth().weight(1f)) {
                when {
                    loading.value && friends.value.isEmpty() && contactGroups.value.isEmpty() -> LoadingState()
                    error.value != null && friends.value.isEmpty() && contactGroups.value.isEmpty() -> ErrorState(
                        message = error.value.orEmpty(),
                        onRetry = {
                            scope.launch { ReloadContactsAction(loading, container, appState, snack, friends, contactGroups, error)() }
                        },
                    )
                    else -> PullRefreshBox(
                        refreshing = refreshing.value,
                        onRefresh = {
                            scope.launch { refreshContacts(refreshing, container, appState, snack, friends, contactGroups, error) }
                        },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        when (shownTab) {
                            ContactTab.FRIENDS -> {
                                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                                    items(
                                        count = contacts.size,
                                        key = ContactFriendListItemKey(::contactRowKey, contacts),
                                        contentType = ContactFriendListContentType({ it::class.simpleName }, contacts),
                                    ) { index ->
                                        ContactFriendListItemContent(
                                            items = contacts,
                                            index = index,
                                            onAddFriend = onAddFriend,
                                            onFriendClick = onFriendClick,
                                            onSectionClick = { section ->
                                                collapsed = if (section.id in collapsed) collapsed - section.id else collapsed + section.id
                                            },
                                        )
                                    }
                                    if (searching && contacts.isEmpty()) {
                                        item(key = "search-empty") {
                                            Text(
                                                "没有找到匹配的好友",
                                                color = textSecondary,
                                                fontSize = 13.sp,
                                                modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                                                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                            )
                                        }
                                    }
                                    item(key = "contacts-bottom") { BottomSpacer() }
                                }
                                if (letterTargets.isNotEmpty()) {
                                    ContactLetterIndex(
                                        letterTargets = letterTargets,
                                        onLetterClick = { index -> scope.launch { scrollToPosition(listState, index) } },
                                        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 2.dp),
                                    )
                                }
                            }
                            ContactTab.GROUPS -> LazyColumn(Modifier.fillMaxSize()) {
                                item(key = "group-header") { ContactGroupListHeaderItem(groups, onCreateGroup) }
                                items(groups.size, key = ContactGroupListItemKey({ it.id }, groups)) { index ->
                                    val conv = groups[index]
                                    GroupRow(conv, ContactGroupClick({ id -> nav.push(Route.Chat(id)) }, conv))
                                    HorizontalDivider(Modifier.padding(start = 78.dp), thickness = 0.5.dp, color = divider)
                                }
                                item(key = "groups-bottom") { BottomSpacer() }
                            }
                            ContactTab.GROUP -> {
                                val rows = ContactGroupsTabItemContent(
                                    items = contactGroups.value,
                                    onOpenGroup = { g -> nav.push(Route.ContactGroupDetail(g.id, g.name)) },
                                    onRename = { g -> renameTarget = g },
                                    onDelete = { g -> deleteTarget = g },
                                )
                                LazyColumn(Modifier.fillMaxSize()) {
                                    item(key = "all-friends") {
                                        ContactGroupRow(
                                            title = "我的好友",
                                            subtitle = "${friends.value.size}人",
                                            icon = Icons.Filled.People,
                                            editable = false,
                                            onClick = { nav.push(Route.ContactGroupDetail(null, "我的好友")) },
                                            onRename = {},
                                            onDelete = {},
                                        )
                                    }
                                    items(
                                        count = contactGroups.value.size,
                                        key = ContactGroupsTabItemKey({ (it as ContactGroup).id }, contactGroups.value),
                                    ) { index -> rows(this, index) }
                                    item(key = "create-contact-group") {
                                        ContactGroupRow(
                                            title = "新建分组",
                                            subtitle = "把好友分组管理",
                                            icon = Icons.Filled.CreateNewFolder,
                                            editable = false,
                                            onClick = { createOpen = true },
                                            onRename = {},
                                            onDelete = {},
                                        )
                                    }
                                    item(key = "contact-groups-bottom") { BottomSpacer() }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (createOpen) {
        InputDialog(
            title = "新建分组",
            placeholder = "分组名称",
            onConfirm = { name ->
                createOpen = false
                createContactGroup(scope, groupBusy, container, snack, contactGroups, name)
            },
            onDismiss = { createOpen = false },
        )
    }
    renameTarget?.let { target ->
        InputDialog(
            title = "重命名分组",
            initial = target.name,
            placeholder = "分组名称",
            onConfirm = { name ->
                renameTarget = null
                renameContactGroup(scope, groupBusy, container, snack, contactGroups, target, name)
            },
            onDismiss = { renameTarget = null },
        )
    }
    deleteTarget?.let { target ->
        ConfirmDialog(
            title = "删除分组",
            message = "删除「${target.name}」后，组内好友不会被删除。",
            confirmText = "删除",
            danger = true,
            onConfirm = {
                deleteTarget = null
                deleteContactGroup(scope, groupBusy, container, snack, contactGroups, target)
            },
            onDismiss = { deleteTarget = null },
        )
    }
}

/**
 * 拉取好友与分组（分组按 sortOrder 排序）。成功时清掉错误并顺带刷新「新的朋友」角标。
 * [showErrors] 为 true（用户发起的加载/刷新）时失败写入错误，已有数据时再弹提示；
 * 事件触发的静默重载传 false，失败不打扰。
 */
internal suspend fun loadContacts(
    container: AppContainer,
    appState: AppState,
    snack: SnackbarHostState,
    friends: MutableState<List<Friend>>,
    contactGroups: MutableState<List<ContactGroup>>,
    error: MutableState<String?>,
    showErrors: Boolean,
) {
    try {
        val list = container.social.friends()
        val groups = container.social.contactGroups().sortedWith(CreateGroupSortOrderComparator())
        friends.value = list
        contactGroups.value = groups
        error.value = null
        appState.refreshFriendBadges()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (showErrors) {
            val msg = e.message ?: "加载失败，请稍后重试"
            error.value = msg
            if (friends.value.isNotEmpty() || contactGroups.value.isNotEmpty()) snack.showSnackbar(msg)
        }
    }
}

/** 行 key：分区 / 字母 / 好友各带前缀，互不冲突。 */
private fun contactRowKey(row: ContactRow): Any = when (row) {
    is ContactRow.Section -> "section-${row.id}"
    is ContactRow.Letter -> "letter-${row.letter}"
    is ContactRow.Person -> "friend-${row.friend.user.id}"
    ContactRow.FriendsEmpty -> "friends-empty"
}

/**
 * 好友页的行：无好友时只有占位行；搜索时直接列出命中的好友（按字母分段）；
 * 否则先是可折叠的「我的好友」分区，展开时再按拼音首字母分段。
 */
private fun buildContactRows(friends: List<Friend>, query: String, collapsed: Set<String>): List<ContactRow> {
    if (friends.isEmpty()) return listOf(ContactRow.FriendsEmpty)
    val q = query.trim()
    val matched = if (q.isEmpty()) friends else friends.filter {
        it.displayName.contains(q, ignoreCase = true) ||
            it.user.nickname.contains(q, ignoreCase = true) ||
            it.user.orangeId.contains(q, ignoreCase = true)
    }
    val rows = mutableListOf<ContactRow>()
    if (q.isEmpty()) {
        val expanded = FRIENDS_SECTION_ID !in collapsed
        rows += ContactRow.Section(FRIENDS_SECTION_ID, "我的好友", "${friends.size}人", expanded)
        if (!expanded) return rows
    }
    // '#' 排在字母之后。
    val byLetter = matched
        .groupBy { Pinyin.initialOf(it.displayName) }
        .toSortedMap(compareBy<Char> { it == '#' }.thenBy { it })
    for ((letter, list) in byLetter) {
        rows += ContactRow.Letter(letter)
        list.sortedBy { it.displayName.lowercase() }.forEach { rows += ContactRow.Person(it) }
    }
    return rows
}

private fun createContactGroup(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    container: AppContainer,
    snack: SnackbarHostState,
    contactGroups: MutableState<List<ContactGroup>>,
    name: String,
) {
    val n = name.trim()
    if (n.isEmpty() || busy.value) return
    busy.value = true
    scope.launch {
        try {
            val created = container.social.createContactGroup(n)
            contactGroups.value = (contactGroups.value + created).sortedWith(CreateGroupSortOrderComparator())
            launch { snack.showSnackbar("已新建分组「${created.name}」") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            launch { snack.showSnackbar(e.message ?: "新建分组失败，请稍后重试") }
        } finally {
            busy.value = false
        }
    }
}

private fun renameContactGroup(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    container: AppContainer,
    snack: SnackbarHostState,
    contactGroups: MutableState<List<ContactGroup>>,
    target: ContactGroup,
    name: String,
) {
    val n = name.trim()
    if (n.isEmpty() || n == target.name || busy.value) return
    busy.value = true
    scope.launch {
        try {
            val renamed = container.social.renameContactGroup(target.id, n)
            contactGroups.value = contactGroups.value
                .map { if (it.id == renamed.id) renamed else it }
                .sortedWith(RenameGroupSortOrderComparator())
            launch { snack.showSnackbar("已重命名为「${renamed.name}」") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            launch { snack.showSnackbar(e.message ?: "重命名失败，请稍后重试") }
        } finally {
            busy.value = false
        }
    }
}

private fun deleteContactGroup(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    container: AppContainer,
    snack: SnackbarHostState,
    contactGroups: MutableState<List<ContactGroup>>,
    target: ContactGroup,
) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            container.social.deleteContactGroup(target.id)
            contactGroups.value = contactGroups.value.filter { it.id != target.id }
            launch { snack.showSnackbar("已删除分组") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            launch { snack.showSnackbar(e.message ?: "删除失败，请稍后重试") }
        } finally {
            busy.value = false
        }
    }
}

/** 新的朋友 / 群聊 等入口行，badge>0 时显示角标。 */
@Composable
private fun ContactEntryRow(icon: ImageVector, title: String, badge: Int, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(orangeSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = orange, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        Text(title, color = textMain, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (badge > 0) CountBadge(badge)
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = textSecondary, modifier = Modifier.size(18.dp))
    }
}

/** 好友行：头像 + 显示名（VIP 着色）+ 橘子号。 */
@Composable
internal fun FriendRow(friend: Friend, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(friend.user.avatar, friend.displayName, 42.dp, cornerRadius = 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            PremiumName(
                name = friend.displayName,
                vipLevel = friend.user.activeVipLevel,
                pretty = friend.user.prettyId,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            if (friend.user.orangeId.isNotBlank()) {
                Text(
                    "橘子号 ${friend.user.orangeId}",
                    color = textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** 可折叠分区标题：箭头 + 标题 + 人数。 */
@Composable
internal fun ContactSectionRow(row: ContactRow.Section, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (row.expanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
            contentDescription = if (row.expanded) "收起" else "展开",
            tint = textSecondary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(row.title, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Text(row.countText, color = textSecondary, fontSize = 12.sp)
    }
}

/** 字母分段标题。 */
@Composable
internal fun ContactLetterHeader(letter: Char) {
    Text(
        letter.toString(),
        color = textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().background(bg).padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/** 列表内的空态提示：图标 + 标题 + 动作按钮。 */
@Composable
internal fun ContactEmptyHint(icon: ImageVector, title: String, actionText: String, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(60.dp).clip(RoundedCornerShape(20.dp)).background(orangeSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = orange, modifier = Modifier.size(28.dp))
        }
        Spacer(Modifier.height(12.dp))
        Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(14.dp))
        SmallActionButton(actionText, onAction)
    }
}

/** 群聊页的头部：群聊数 + 创建群聊。 */
@Composable
internal fun GroupListHeader(groupCount: Int, onCreateGroup: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("群聊 ($groupCount)", color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onCreateGroup) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = orange, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(2.dp))
            Text("创建群聊", color = orange, fontSize = 13.sp)
        }
    }
}

/** 分组行；editable 时右侧菜单可重命名 / 删除。 */
@Composable
internal fun ContactGroupRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    editable: Boolean,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().background(cardWhite).clickable(onClick = onClick)
            .padding(start = 14.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(orangeSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = orange, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textMain, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = textSecondary, fontSize = 11.sp, maxLines = 1)
        }
        if (editable) {
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "更多", tint = textSecondary)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("重命名") }, onClick = { menuOpen = false; onRename() })
                    DropdownMenuItem(text = { Text("删除") }, onClick = { menuOpen = false; onDelete() })
                }
            }
        } else {
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = textSecondary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
        }
    }
    HorizontalDivider(Modifier.padding(start = 66.dp), thickness = 0.5.dp, color = divider)
}

/** 右侧字母索引：只有有好友的字母可点，点后回调其列表位置。 */
@Composable
private fun ContactLetterIndex(
    letterTargets: Map<Char, Int>,
    onLetterClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        for (letter in Pinyin.indexLetters) {
            val target = letterTargets[letter]
            Text(
                letter.toString(),
                modifier = Modifier
                    .then(if (target != null) Modifier.clickable { onLetterClick(target) } else Modifier)
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = if (target != null) orange else textSecondary.copy(alpha = 0.35f),
                fontSize = 9.sp,
                // Without a tight line height the 27 letters (bodyLarge's 24sp lines) overflow a phone-height list and the ends are cut off.
                lineHeight = 12.sp,
            )
        }
    }
}

/** 列表底部留白。 */
@Composable
internal fun BottomSpacer() {
    Spacer(Modifier.height(24.dp))
}
