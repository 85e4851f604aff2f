/*
 * Shows the member list of one group and opens a member's profile when a row is tapped. The group
 * detail is loaded once per groupId and reloaded quietly whenever a matching GroupChanged event
 * arrives. On each recomposition the members are filtered by the search text, split into owner,
 * admin and plain buckets, and flattened into section titles, letter headers and member rows. The
 * LazyColumn shows the search field first and then those entries, and the side letter index
 * scrolls to the first member with a chosen initial. Members who are not managers see a notice
 * instead of the list when the group hides its members.
 */
package cn.prilavik.chat.ui.screens.contacts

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupMember
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.ui.components.CompactPremiumBadges
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumAvatar
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.adminPurple
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.Pinyin

import kotlinx.coroutines.launch

/** 群成员列表，点击成员进入资料页。 */
@Composable
fun MemberManageScreen(
    container: AppContainer,
    nav: Navigator,
    groupId: Long,
) {
    val appState = container.appState
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Screen state kept across recompositions: detail stays null until the first successful load,
    // and error only drives the full-screen error view while detail is still null.
    var detail by remember { mutableStateOf<GroupDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }

    // On success it replaces detail and clears error. On failure with showError it stores the
    // message, or a fixed fallback when the message is null, and shows a snackbar only once detail
    // exists, because before that the ErrorState branch already shows the message. With showError
    // false a failure is ignored and the previous detail stays on screen.
    suspend fun loadMembers(showError: Boolean) {
        try {
            detail = container.social.groupDetail(groupId)
            error = null
        } catch (e: Exception) {
            if (showError) {
                error = e.message ?: "加载失败，请稍后重试"
                if (detail != null) snack.showSnackbar(error!!)
            }
        }
    }

    // Runs again whenever groupId changes. loading is cleared after loadMembers returns, whether
    // the load succeeded or failed, because loadMembers catches the exception itself.
    LaunchedEffect(groupId) {
        loadMembers(true)
        loading = false
    }

    // This is a separate effect because collect never returns, so it cannot share a coroutine with
    // the initial load. It passes showError false so a failed background reload leaves the current
    // list untouched.
    LaunchedEffect(groupId) {
        appState.events.collect { ev ->
            if (ev !is AppEvent.GroupChanged) return@collect
            // A group id of 0 means every group changed.
            if (ev.groupId != groupId && ev.groupId != 0L) return@collect
            loadMembers(false)
        }
    }

    // meId falls back to 0 when no user is signed in. A caller counts as a manager when myRole is
    // owner or admin, or when the group's ownerId equals meId. locked needs a loaded detail, a
    // non-manager caller and either hide flag set.
    val me = appState.user.value
    val meId = me?.id ?: 0L
    val d = detail
    val isManager = (d?.myRole == "owner" || d?.group?.ownerId == meId) || d?.myRole == "admin"
    val locked = d != null && !isManager && (d.membersHidden || d.group.hideMembers)

    val members = d?.members ?: emptyList()
    // Base order: owners first, then admins, then by displayName. The pinyin ordering is applied
    // only later, to plain members.
    val sorted = members.sortedWith(
        compareByDescending<GroupMember> { it.isOwner }
            .thenByDescending { it.isAdminRole }
            .thenBy { it.displayName },
    )

    // Recomputed only when sorted or query changes. The query is trimmed, so " ab " matches as
    // "ab", and a blank query returns sorted unchanged. Otherwise a member matches if the text
    // appears in displayName, nickname or orangeId, ignoring case.
    val filtered = remember(sorted, query) {
        val q = query.trim()
        if (q.isEmpty()) sorted
        else sorted.filter {
            it.displayName.contains(q, ignoreCase = true) ||
                it.user.nickname.contains(q, ignoreCase = true) ||
                it.user.orangeId.contains(q, ignoreCase = true)
        }
    }

    // These three buckets never overlap. A member flagged as both owner and admin lands only in
    // owners, and admins excludes owners the same way.
    val owners = remember(filtered) { filtered.filter { it.isOwner } }
    val admins = remember(filtered) { filtered.filter { !it.isOwner && it.isAdminRole } }
    val plainMembers = remember(filtered) { filtered.filter { !it.isOwner && !it.isAdminRole } }
    // The first key sends names whose initial is '#' to the end. Because it is 1 rather than 0, a
    // "#" name sorts after every lettered name. Within each group the names are ordered by initial
    // and then by the full displayName.
    val sortedPlain = remember(plainMembers) {
        plainMembers.sortedWith(
            compareBy(
                { if (Pinyin.initialOf(it.displayName) == '#') 1 else 0 },
                { Pinyin.initialOf(it.displayName) },
                { it.displayName },
            ),
        )
    }

    // Each non-empty bucket gets a Section entry carrying its own count, followed by its members.
    // Letter headers appear only in the plain-member section. Since sortedPlain is already grouped
    // by initial, each letter header is emitted once, just before the first member with that
    // initial.
    val entries: List<MemberListEntry> = remember(owners, admins, sortedPlain) {
        buildList {
            if (owners.isNotEmpty()) {
                add(MemberListEntry.Section("群主", owners.size))
                owners.forEach { add(MemberListEntry.Member(it)) }
            }
            if (admins.isNotEmpty()) {
                add(MemberListEntry.Section("管理员", admins.size))
                admins.forEach { add(MemberListEntry.Member(it)) }
            }
            if (sortedPlain.isNotEmpty()) {
                add(MemberListEntry.Section("群成员", sortedPlain.size))
                var lastLetter: Char? = null
                sortedPlain.forEach { m ->
                    val letter = Pinyin.initialOf(m.displayName)
                    if (lastLetter == null || letter != lastLetter) {
                        add(MemberListEntry.LetterHeader(letter))
                        lastLetter = letter
                    }
                    add(MemberListEntry.Member(m))
                }
            }
        }
    }

    // 列表首项为搜索框，因此位置 +1
    val letterTargets = remember(entries) {
        // Keeps only the first member entry for each initial, across all three sections. Example:
        // if entries are [Section 群主, Member whose initial is L, ...], then L maps to index 1 in
        // entries, so the target is 2. An owner's or admin's initial can therefore claim a letter
        // before the plain-member header for that letter does.
        buildMap<Char, Int> {
            entries.forEachIndexed { idx, e ->
                if (e is MemberListEntry.Member) {
                    val letter = Pinyin.initialOf(e.member.displayName)
                    if (letter !in this) put(letter, idx + 1)
                }
            }
        }
    }

    // The groupId is passed along with the user id so the profile page is opened in the context of
    // this group.
    fun memberClick(member: GroupMember) {
        nav.push(Route.UserProfile(member.user.id, groupId))
    }

    PageScaffold(
        title = "成员管理",
        onBack = { nav.pop() },
        snack = snack,
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters. A spinner or the error view is shown only while no detail
            // exists, so once a list has loaded, later failures surface only as snackbars. The
            // locked notice is checked before the list, and the d == null branch catches the case
            // where detail is still null but neither earlier branch matched.
            when {
                loading && d == null -> LoadingState()
                error != null && d == null ->
                    ErrorState(error!!) {
                        // Setting loading to true while detail is null switches the screen back to
                        // LoadingState until the retry finishes.
                        scope.launch {
                            loading = true
                            loadMembers(true)
                            loading = false
                        }
                    }
                d != null && locked -> {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 24.dp, vertical = 40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            "群成员信息已隐藏",
                            color = textMain,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "群主或管理员开启了成员信息保护，当前无法查看成员列表。",
                            color = textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }
                d == null -> ErrorState(error ?: "加载失败") {
                    scope.launch {
                        loading = true
                        loadMembers(true)
                        loading = false
                    }
                }
                else -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        PullRefreshBox(
                            refreshing = refreshing,
                            onRefresh = {
                                scope.launch {
                                    refreshing = true
                                    loadMembers(true)
                                    refreshing = false
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                                // The search field is item 0 of the LazyColumn, and this is why
                                // every letter target is shifted by one.
                                item {
                                    OutlinedTextField(
                                        value = query,
                                        onValueChange = { query = it },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 14.dp, vertical = 8.dp),
                                        singleLine = true,
                                    )
                                }
                                items(entries) { entry ->
                                    when (entry) {
                                        is MemberListEntry.Section -> Text(
                                            "${entry.title} (${entry.count})",
                                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                                            color = textSecondary,
                                            fontSize = 12.sp,
                                        )
                                        is MemberListEntry.LetterHeader -> Text(
                                            entry.letter.toString(),
                                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                                            color = textSecondary,
                                            fontSize = 11.sp,
                                        )
                                        is MemberListEntry.Member -> MemberRow(
                                            member = entry.member,
                                            isMe = entry.member.user.id == meId,
                                            onClick = { memberClick(entry.member) },
                                        )
                                    }
                                }
                            }
                        }
                        // The letter index is hidden while a search is active and when no entries
                        // remain after filtering.
                        if (query.isBlank() && entries.isNotEmpty()) {
                            MemberLetterIndex(
                                letterTargets = letterTargets,
                                onLetterClick = { index -> scope.launch { listState.animateScrollToItem(index) } },
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .padding(end = 2.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 右侧字母索引，点击有成员的字母时回调其列表位置。 */
@Composable
private fun MemberLetterIndex(
    letterTargets: Map<Char, Int>,
    onLetterClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every letter in Pinyin.indexLetters is drawn so the strip keeps a fixed shape. Letters
    // without a target are dimmed and get no click handler, while letters with a target are orange
    // and report their list index.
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
            )
        }
    }
}

/**
 * Draws one member as a clickable card row: avatar, name with premium badges, a "我" tag for the
 * current user, a role line and a chevron. The role label and its colour follow the same
 * precedence: owner, then admin, then muted, then ordinary member. Because of that order, a muted
 * owner or admin keeps the role label, and the mute icon is the only sign of the mute.
 */
@Composable
internal fun MemberRow(
    member: GroupMember,
    isMe: Boolean,
    onClick: () -> Unit,
) {
    Surface(color = cardWhite) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PremiumAvatar(
                uri = member.user.avatar,
                name = member.displayName,
                size = 42.dp,
                vipLevel = member.user.activeVipLevel,
                pretty = member.user.prettyId,
                shape = CircleShape,
                animated = false,
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PremiumName(
                        text = member.displayName,
                        vipLevel = member.user.activeVipLevel,
                        pretty = member.user.prettyId,
                        color = textMain,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                    )
                    // The badge block, including its spacer, is shown only when the user has a VIP
                    // level above zero or a pretty id.
                    if (member.user.activeVipLevel > 0 || member.user.prettyId) {
                        Spacer(Modifier.width(4.dp))
                        CompactPremiumBadges(
                            vipLevel = member.user.activeVipLevel,
                            prettyId = member.user.prettyId,
                            orangeNumber = member.user.orangeId,
                            animated = false,
                        )
                    }
                    if (isMe) {
                        Spacer(Modifier.width(4.dp))
                        Text("我", color = textSecondary, fontSize = 10.sp)
                    }
                }
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val role = when {
                        member.isOwner -> "群主"
                        member.isAdminRole -> "管理员"
                        member.isMuted() -> "已禁言"
                        else -> "群成员"
                    }
                    val roleColor = when {
                        member.isOwner -> orange
                        member.isAdminRole -> adminPurple
                        member.isMuted() -> danger
                        else -> textSecondary
                    }
                    Text(
                        role,
                        modifier = Modifier.weight(1f),
                        color = roleColor,
                        fontSize = 10.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // This check is separate from the role label, so the mic-off icon appears for
                    // every muted member, whatever their role.
                    if (member.isMuted()) {
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Filled.MicOff, null, Modifier.size(11.dp), tint = danger)
                    }
                }
            }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = textSecondary)
        }
    }
}
