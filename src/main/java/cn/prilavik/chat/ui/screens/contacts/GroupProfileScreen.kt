/*
 * Shows a group's public profile card with a menu, a bottom bar and dialogs for reporting and
 * sharing. GroupProfileScreen keeps its state in remembered MutableStates and hands the same
 * holders to the load, refresh and report helpers, which write back into them. loadGroupProfile
 * tries the member detail request first and falls back to the preview request when the user is
 * refused as a non-member. The report and share dialogs appear only while their boolean flags are
 * true; a report goes from GroupReportSubmitHandler through onReportSubmit to submitGroupReport.
 * The cards below are small composables that draw one list item each from a GroupDetail.
 */
package cn.prilavik.chat.ui.screens.contacts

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupMemberStats
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.GroupPrettyBadge
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PrimaryButton
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.components.ReportDialog
import cn.prilavik.chat.ui.components.SecondaryButton
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.groupPrettyPurple
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.orangeSoft
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import cn.prilavik.chat.util.TimeFmt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 群资料（公开名片）：头部（头像、群名、群号可复制）、简介、创建时间、成员统计；
 * 底栏分享 / 编辑（群主与管理员）/ 进入群聊；右上角菜单可分享或举报。
 * 不是群成员时（如从搜索进入）按预览接口加载。
 */
@Composable
fun GroupProfileScreen(container: AppContainer, nav: Navigator, groupId: Long) {
    val appState = container.appState
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val me by appState.user.collectAsStateWithLifecycle()
    val conversations by appState.conversations.collectAsStateWithLifecycle()
    // This is the user's local group conversation if one is loaded, and null otherwise; the bottom
    // bar receives it when entering the chat.
    val conversation = conversations.firstOrNull { it.isGroup() && it.groupId == groupId }

    val detail = remember { mutableStateOf<GroupDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    val shareOpen = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val reportError = remember { mutableStateOf<String?>(null) }
    val reportSubmitting = remember { mutableStateOf(false) }

    // Both effects are keyed on groupId: the first loads once, and the second reloads on matching
    // app events until the screen leaves composition.
    LaunchedEffect(groupId) { LoadGroupTask(loading, container, groupId, snack, detail, error).invoke() }
    LaunchedEffect(groupId) {
        appState.events.collect(GroupProfileChangedCollector(groupId, container, snack, detail, error))
    }

    val d = detail.value
    // As on the notice screen, the server flag or ownership by the current user grants manager
    // rights; the !! is needed because delegated state cannot be smart-cast.
    val isManager = d != null && (d.isManager || (me != null && d.group.ownerId == me!!.id))
    val banned = d?.group?.banned == true

    PageScaffold(
        title = "群资料",
        onBack = { nav.pop() },
        actions = {
            if (d != null && !banned) {
                // The menu appears only once detail is loaded and the group is not banned. The Box
                // anchors the dropdown to the icon button.
                Box {
                    IconButton(onClick = { menuOpen.value = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                    }
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        GroupProfileMenuContent(menuOpen, shareOpen, reportError, reportOpen)()
                    }
                }
            }
        },
        bottomBar = { GroupProfileBottomBarContent(d, banned, isManager, nav, groupId, conversation, scope, shareOpen, snack)() },
        snackbarHostState = snack,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Pull-to-refresh exists only once detail is loaded. With no detail, no error and
            // loading already finished, the page body stays blank.
            when {
                loading.value && d == null -> LoadingState()
                error.value != null && d == null -> ErrorState(
                    message = error.value.orEmpty(),
                    onRetry = { scope.launch { LoadGroupTask(loading, container, groupId, snack, detail, error).invoke() } },
                )
                d != null -> PullRefreshBox(
                    refreshing = refreshing.value,
                    onRefresh = {
                        scope.launch { RefreshGroupProfileTask(refreshing, container, groupId, snack, detail, error).invoke() }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The content is drawn with the PullRefreshBox receiver passed in, so the list
                    // it builds lives inside the refresh container.
                    GroupProfileBoxContent(d, context, scope, isManager, nav, groupId, detail, snack)(this)
                }
            }
        }
    }

    // The dialog cannot be dismissed while a report is being sent, which keeps it open to show the
    // result or an error from that request.
    if (reportOpen.value) {
        ReportDialog(
            title = "举报群聊",
            reporting = reportSubmitting.value,
            reason = null,
            onDismiss = { if (!reportSubmitting.value) reportOpen.value = false },
            onConfirm = GroupReportSubmitHandler(
                scope, reportSubmitting, reportError, container, groupId, snack, reportOpen,
            ),
            error = reportError.value,
        )
    }
    // The share result is shown in the screen scope because onShared is a plain callback and
    // showing it suspends.
    if (shareOpen.value) {
        ShareGroupDialog(
            container = container,
            groupId = groupId,
            onDismiss = { shareOpen.value = false },
            onShared = { sent, failedNames -> scope.launch { showShareResult(failedNames, sent, snack) } },
        )
    }
}

/**
 * 加载群资料。群成员走详情接口；不是成员（详情接口拒绝）时改用预览接口。
 * [refresh] 为 true（首次加载、下拉刷新）时失败写入错误，已有资料时再弹提示；事件触发的重载传 false。
 */
internal suspend fun loadGroupProfile(
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    detail: MutableState<GroupDetail?>,
    error: MutableState<String?>,
    refresh: Boolean,
) {
    try {
        // The nested try catches only ApiException, and only the FORBIDDEN and NOT_MEMBER codes
        // switch to the preview. Any other error, or a failing preview, falls through to the outer
        // catch.
        detail.value = try {
            container.social.groupDetail(groupId)
        } catch (e: ApiException) {
            if (e.code == "FORBIDDEN" || e.code == "NOT_MEMBER") container.social.groupPreview(groupId) else throw e
        }
        // The error is cleared only after one of the two requests succeeds.
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // When refresh is false, a failure is silent and the shown detail and error stay as they
        // were; with existing detail the message goes to the snackbar rather than the error page.
        if (refresh) {
            val msg = e.message ?: "加载失败，请稍后重试"
            error.value = msg
            if (detail.value != null) snack.showSnackbar(msg)
        }
    }
}

/** 提交举报：进行中时忽略，清掉旧错误后交给 [submitGroupReport]。 */
internal fun onReportSubmit(
    scope: CoroutineScope,
    reportSubmitting: MutableState<Boolean>,
    reportError: MutableState<String?>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    reportOpen: MutableState<Boolean>,
    reason: String,
    note: String,
) {
    // The submitting flag is set synchronously, so a second confirm before the coroutine starts is
    // ignored. The earlier error is cleared so the dialog stops showing it.
    if (reportSubmitting.value) return
    reportSubmitting.value = true
    reportError.value = null
    scope.launch {
        // reportSubmitting is handed on with the other holders; nothing in this function resets
        // it.
        submitGroupReport(container, groupId, reason, note, snack, reportOpen, reportError, reportSubmitting)
    }
}

/** 群资料右上角菜单的文字与图标。 */
internal object ComposableSingletonsGroupProfileScreenKt {
    /**
     * Each menu label and icon is built once as a stored lambda, so every recomposition of the
     * menu passes the same instances.
     */
    val shareText: @Composable () -> Unit = { Text("分享群聊") }
    val shareIcon: @Composable () -> Unit = { Icon(Icons.Filled.Share, contentDescription = null) }
    val reportText: @Composable () -> Unit = { Text("举报") }
    val reportIcon: @Composable () -> Unit = { Icon(Icons.Filled.Report, contentDescription = null) }
}

// GroupProfileBoxContent 的各个列表项，分别交给对应的 item 类绘制。

@Composable
internal fun LazyItemScope.GroupProfileHeroContent(
    detail: GroupDetail,
    context: Context,
    scope: CoroutineScope,
    detailDelegate: MutableState<GroupDetail?>,
    snack: SnackbarHostState,
) {
    // Content runs with the item object as receiver inside this LazyItemScope. The same pattern is
    // used by each wrapper below for its own item type.
    with(ProfileHeroItem(detail, context, scope, detailDelegate, snack)) { Content() }
}

@Composable
internal fun LazyItemScope.GroupProfileDescriptionContent(detail: GroupDetail) {
    with(DescriptionItem(detail)) { Content() }
}

@Composable
internal fun LazyItemScope.GroupProfileCreatedContent(detail: GroupDetail) {
    with(CreatedAtItem(detail)) { Content() }
}

@Composable
internal fun LazyItemScope.GroupProfileStatContent(detail: GroupDetail, isManager: Boolean, nav: Navigator, groupId: Long) {
    with(MemberStatsItem(detail, isManager, nav, groupId)) { Content() }
}

/**
 * This trailing spacer keeps the last card from touching the bottom bar when the list is scrolled
 * to its end.
 */
@Composable
internal fun GroupProfileBottomContent() {
    Spacer(Modifier.height(24.dp))
}

/** 头部卡片：头像、群名（靓号紫色 + 徽章）、群号（点击复制）、群类型与人数。 */
@Composable
internal fun ProfileHeroCard(detail: GroupDetail, onCopy: () -> Unit) {
    val g = detail.group
    ProfileCard {
        Column(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(g.avatar, g.name, 76.dp, isGroup = true, cornerRadius = 20.dp)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank group name shows as the generic label 群聊, and groups with a pretty
                // number get a purple name followed by their badge.
                Text(
                    g.name.ifBlank { "群聊" },
                    color = if (g.groupHasPretty) groupPrettyPurple else textMain,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (g.groupHasPretty) {
                    Spacer(Modifier.width(4.dp))
                    GroupPrettyBadge(g.groupPrettyId)
                }
            }
            Spacer(Modifier.height(6.dp))
            // The whole number chip is one click target that calls onCopy; this card does not
            // itself copy anything.
            Row(
                Modifier.clip(RoundedCornerShape(12.dp)).background(orangeSoft).clickable(onClick = onCopy)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("群号 ${g.displayGroupNo}", color = orange, fontSize = 12.sp)
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Filled.ContentCopy, contentDescription = "复制群号", tint = orange, modifier = Modifier.size(12.dp))
            }
            Spacer(Modifier.height(6.dp))
            // The larger of the count field and the loaded member list is shown. If memberCount is
            // 0 but 12 members are loaded, it shows 12; with a count of 120 and 3 loaded members,
            // it shows 120.
            Text("${g.groupTypeLabel} · ${maxOf(g.memberCount, detail.members.size)} 人", color = textSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun GroupDescriptionCard(description: String) {
    ProfileCard {
        Column(Modifier.padding(14.dp)) {
            Text("群简介", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            // A blank description shows a placeholder instead of an empty card.
            Text(description.ifBlank { "群主还没有填写简介" }, color = textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}

@Composable
internal fun CreatedAtCard(createdAt: Long) {
    ProfileCard {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("创建时间", color = textMain, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // A creation time of zero or less shows a dash instead of a formatted date.
            Text(if (createdAt > 0) TimeFmt.fullTime(createdAt) else "—", color = textSecondary, fontSize = 13.sp)
        }
    }
}

/** 成员统计：人数、活跃、性别分布、地区；成员隐藏时只显示提示。点击打开成员列表。 */
@Composable
internal fun MemberStatsCard(stats: GroupMemberStats?, memberCount: Int, membersHidden: Boolean, onManage: () -> Unit) {
    ProfileCard {
        // The card opens the member list only when members are not hidden; a hidden list also
        // drops the chevron, but the member count stays visible.
        Column(
            Modifier.fillMaxWidth()
                .then(if (!membersHidden) Modifier.clickable(onClick = onManage) else Modifier)
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("群成员", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Text("$memberCount 人", color = textSecondary, fontSize = 13.sp)
                if (!membersHidden) {
                    Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = textSecondary, modifier = Modifier.size(18.dp))
                }
            }
            if (membersHidden) {
                Spacer(Modifier.height(6.dp))
                Text("群主已隐藏成员信息", color = textSecondary, fontSize = 12.sp)
            } else if (stats != null && stats.hasData) {
                Spacer(Modifier.height(8.dp))
                if (stats.activeCount > 0) Text("近期活跃 ${stats.activeCount} 人", color = textSecondary, fontSize = 12.sp)
                if (stats.genderTotal > 0) {
                    Text("男 ${stats.male} · 女 ${stats.female} · 未知 ${stats.unknown}", color = textSecondary, fontSize = 12.sp)
                }
                if (stats.regions.isNotEmpty()) {
                    // At most five regions are listed. With seven regions, the first five are
                    // joined with the Chinese list comma, and the other two are not shown.
                    Text("地区：${stats.regions.take(5).joinToString("、")}", color = textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}

/** 底栏：分享、（群主 / 管理员）编辑资料、进入群聊。 */
@Composable
internal fun ProfileBottomBar(canEdit: Boolean, onShare: () -> Unit, onEdit: () -> Unit, onChatOrSession: () -> Unit) {
    // Each button shares the width equally, so the bar has three buttons for managers and two for
    // everyone else. navigationBarsPadding keeps the bar above the system navigation bar.
    Row(
        Modifier.fillMaxWidth().background(cardWhite).navigationBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SecondaryButton(text = "分享", onClick = onShare, modifier = Modifier.weight(1f))
        if (canEdit) SecondaryButton(text = "编辑资料", onClick = onEdit, modifier = Modifier.weight(1f))
        PrimaryButton(text = "进入群聊", onClick = onChatOrSession, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun ProfileCard(content: @Composable () -> Unit) {
    // The padding comes before the clip, so it acts as an outer margin and the white rounded card
    // sits inside it.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp)).background(cardWhite),
    ) { content() }
}
