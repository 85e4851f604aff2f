/*
 * Builds the group management page from app state and a set of local state holders. On entry it
 * loads the group detail and pending join requests, and it reloads them whenever app events arrive
 * for the group. From that detail it works out the viewer's role, then shows a spinner, an error,
 * a banned notice or the full management content. Transfer, upgrade, delete, disband and leave
 * each open a confirmation dialog controlled by a flag. Confirmed actions run through
 * runGroupAction or runGroupExit, which share one busy flag, so only one of them can run at a
 * time.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upgrade
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.model.GroupMember
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PullRefreshBox
import cn.prilavik.chat.ui.components.SmallActionButton
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 群管理：待处理的入群申请、成员管理 / 黑名单 / 转让群主、群公告与资料、群设置开关、
 * 聊天设置、升级群聊（群主）、解散 / 退出；群被封禁时只显示封禁说明。
 */
@Composable
fun GroupManageScreen(container: AppContainer, nav: Navigator, groupId: Long) {
    val appState = container.appState
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val me by appState.user.collectAsStateWithLifecycle()
    // With no signed-in user, meId is 0, so the ownerId check and the self-exclusion in the
    // transfer list compare against 0.
    val meId = me?.id ?: 0L
    val conversations by appState.conversations.collectAsStateWithLifecycle()
    // Null when no group conversation with this groupId is in the list. The delete-chat dialog
    // then never opens, and the pin and mute toggles do nothing.
    val conversation = conversations.firstOrNull { it.isGroup() && it.groupId == groupId }

    // Starts true so the first composition shows the spinner before the launched load has run.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<GroupDetail?>(null) }
    val joinRequests = remember { mutableStateOf<List<GroupJoinRequest>>(emptyList()) }
    // Holds the id of the join request being handled, or null when none is. handleJoinRequest uses
    // it to allow only one approval or rejection at a time.
    val handlingRequest = remember { mutableStateOf<Long?>(null) }
    val supportConnecting = remember { mutableStateOf(false) }
    val settingsBusy = remember { mutableStateOf(false) }
    val transferOpen = remember { mutableStateOf(false) }
    val deleteChatConfirm = remember { mutableStateOf(false) }
    val disbandConfirm = remember { mutableStateOf(false) }
    val leaveConfirm = remember { mutableStateOf(false) }
    val upgradeConfirm = remember { mutableStateOf(false) }
    // Transfer, upgrade, delete chat, disband and leave all share this flag, so a second action is
    // ignored until the first one finishes.
    val actionBusy = remember { mutableStateOf(false) }
    // Transfer takes two steps: TransferOwnerDialog picks the member, then this value opens the
    // confirmation. Clearing it closes that confirmation.
    var transferTarget by remember { mutableStateOf<GroupMember?>(null) }

    // Both effects are keyed on groupId, so they restart for a new group. The second keeps
    // collecting events for as long as the screen stays composed.
    LaunchedEffect(groupId) {
        loadWithLoading(loading, container, groupId, appState, snack, detail, joinRequests, error)
    }
    LaunchedEffect(groupId) {
        appState.events.collect(GroupManageChangedCollector(groupId, container, appState, snack, detail, joinRequests, error))
    }

    val d = detail.value
    // Either signal is enough to be owner: the server role "owner" or an ownerId equal to the
    // current user. isManager counts owners as well as admins.
    val isOwner = d != null && (d.myRole == "owner" || d.group.ownerId == meId)
    val isManager = isOwner || d?.myRole == "admin"
    val banned = d?.group?.banned == true
    // 成员卡（含黑名单、转让群主）只对普通成员在成员隐藏时锁住，管理员始终可见。
    val membersLocked = d != null && !isManager && (d.membersHidden || d.group.hideMembers)
    // Takes the larger of the reported count and the loaded list size. For example, a count of 3
    // with 5 loaded members gives 5.
    val memberCount = if (d == null) 0 else maxOf(d.group.memberCount, d.members.size)

    PageScaffold(title = "群管理", onBack = { nav.pop() }, snackbarHostState = snack) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The order matters here. Loading and error only replace the page while there is no
            // detail, so after a successful load, later reloads or errors leave the content on
            // screen.
            when {
                loading.value && d == null -> LoadingState()
                error.value != null && d == null -> ErrorState(
                    message = error.value.orEmpty(),
                    onRetry = SupportActionLambda(scope, loading, container, groupId, appState, snack, detail, joinRequests, error),
                )
                // With no detail, no loading and no error, the box stays empty.
                d == null -> Unit
                // A banned group shows only the banned notice. Its delete button opens the disband
                // confirmation, and only the owner may delete.
                banned -> BannedGroupInfo(
                    g = d.group,
                    canDelete = isOwner,
                    connecting = supportConnecting.value,
                    onDeleteLocal = { disbandConfirm.value = true },
                    onLeave = { leaveConfirm.value = true },
                    onContactSupport = ContactSupportAction(scope, supportConnecting, container, nav, snack),
                )
                else -> PullRefreshBox(
                    refreshing = refreshing.value,
                    onRefresh = {
                        scope.launch { refreshWithLoading(refreshing, container, groupId, appState, snack, detail, joinRequests, error) }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    GroupManageContent(
                        groupId, isManager, isOwner, membersLocked, memberCount, d, conversation, appState, nav,
                        container, scope, snack, joinRequests, handlingRequest, detail, error, settingsBusy,
                        transferOpen, deleteChatConfirm, disbandConfirm, leaveConfirm,
                        onUpgrade = { upgradeConfirm.value = true },
                    )
                }
            }
        }
    }

    if (transferOpen.value && d != null) {
        TransferOwnerDialog(
            members = d.members.filter { !it.isOwner && it.user.id != meId },
            onPick = { m ->
                transferOpen.value = false
                transferTarget = m
            },
            onDismiss = { transferOpen.value = false },
        )
    }
    transferTarget?.let { target ->
        ConfirmDialog(
            title = "转让群主",
            message = "确定将群主转让给「${target.displayName}」吗？转让后你将成为普通成员。",
            confirmText = "转让",
            danger = true,
            onConfirm = {
                transferTarget = null
                runGroupAction(scope, actionBusy, snack, "已转让群主") {
                    // These run in order. If the transfer throws, the reload and refresh are
                    // skipped and the error goes to the snackbar. The reload passes showErrors =
                    // false, and runCatching stops a failed conversation refresh from turning a
                    // finished transfer into an error.
                    container.social.transferGroupOwner(groupId, target.user.id)
                    loadGroupManageScreen(container, groupId, appState, snack, detail, joinRequests, error, false)
                    runCatching { appState.refreshConversations() }
                }
            },
            onDismiss = { transferTarget = null },
        )
    }
    if (upgradeConfirm.value && d != null) {
        // Without upgradeInfo, the dialog falls back to a generic message that does not mention
        // the target type or limit.
        val info = d.group.upgradeInfo
        ConfirmDialog(
            title = "升级群聊",
            message = if (info != null) "升级为${info.targetTypeLabel}，成员上限提升到${info.targetLimitLabel}。" else "升级群聊",
            confirmText = "升级",
            onConfirm = {
                upgradeConfirm.value = false
                runGroupAction(scope, actionBusy, snack, "群聊已升级") {
                    container.social.upgradeGroup(groupId)
                    loadGroupManageScreen(container, groupId, appState, snack, detail, joinRequests, error, false)
                    runCatching { appState.refreshConversations() }
                }
            },
            onDismiss = { upgradeConfirm.value = false },
        )
    }
    if (deleteChatConfirm.value && conversation != null) {
        ConfirmDialog(
            title = "删除聊天记录",
            message = "将从本机移除该群的会话与聊天记录，群聊仍保留。",
            confirmText = "删除",
            danger = true,
            onConfirm = {
                deleteChatConfirm.value = false
                runGroupExit(scope, actionBusy, container, appState, snack, nav, "已删除聊天记录") {
                    // Only the local conversation and its messages are removed; the group itself
                    // stays. runGroupExit then takes care of the completion message and leaving
                    // the page.
                    container.chat.deleteConversation(conversation.id)
                }
            },
            onDismiss = { deleteChatConfirm.value = false },
        )
    }
    if (disbandConfirm.value) {
        ConfirmDialog(
            title = "解散群聊",
            message = "解散后所有成员将被移出群聊，且无法恢复。",
            confirmText = "解散",
            danger = true,
            onConfirm = {
                disbandConfirm.value = false
                runGroupExit(scope, actionBusy, container, appState, snack, nav, "群聊已解散") {
                    container.social.disbandGroup(groupId)
                    // The local conversation is removed only if disbandGroup returned without
                    // throwing, because the calls run in sequence.
                    conversation?.let { container.chat.deleteConversationLocal(it.id) }
                }
            },
            onDismiss = { disbandConfirm.value = false },
        )
    }
    if (leaveConfirm.value) {
        ConfirmDialog(
            title = "退出群聊",
            message = "退出后将不再接收该群消息。",
            confirmText = "退出",
            danger = true,
            onConfirm = {
                leaveConfirm.value = false
                runGroupExit(scope, actionBusy, container, appState, snack, nav, "已退出群聊") {
                    container.social.leaveGroup(groupId)
                    // As with disband, the local conversation is deleted only after leaveGroup
                    // succeeds.
                    conversation?.let { container.chat.deleteConversationLocal(it.id) }
                }
            },
            onDismiss = { leaveConfirm.value = false },
        )
    }
}

/** 群管理页的加载：与群信息页相同（详情 + 管理员的待处理入群申请）。 */
internal suspend fun loadGroupManageScreen(
    container: AppContainer,
    groupId: Long,
    appState: AppState,
    snack: SnackbarHostState,
    detail: MutableState<GroupDetail?>,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
    showErrors: Boolean,
) = loadGroupInfo(container, groupId, appState, snack, detail, joinRequests, error, showErrors)

/** 重试加载（[SupportActionLambda] 的目标）。 */
internal fun handleSupportAction(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    appState: AppState,
    snack: SnackbarHostState,
    detail: MutableState<GroupDetail?>,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
) {
    // Launches the reload and returns at once, so the retry button never waits for the request to
    // finish.
    scope.launch { loadWithLoading(loading, container, groupId, appState, snack, detail, joinRequests, error) }
}

/**
 * 同意 / 拒绝一条入群申请：同时只处理一条；成功后从列表移除，同意时刷新会话与详情（人数变化）。
 */
internal fun handleJoinRequest(
    scope: CoroutineScope,
    handlingRequestState: MutableState<Long?>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    joinRequestsState: MutableState<List<GroupJoinRequest>>,
    appState: AppState,
    detailState: MutableState<GroupDetail?>,
    errorState: MutableState<String?>,
    request: GroupJoinRequest,
    accept: Boolean,
) {
    // The id is set before launching. A second tap during the request, even on another row,
    // returns here without doing anything.
    if (handlingRequestState.value != null) return
    handlingRequestState.value = request.id
    scope.launch {
        try {
            if (accept) {
                container.social.approveJoinRequest(groupId, request.id)
            } else {
                container.social.rejectJoinRequest(groupId, request.id)
            }
            // The row is removed only after the server call succeeds. On failure the list stays as
            // it was, so the request can be tried again.
            joinRequestsState.value = joinRequestsState.value.filter { it.id != request.id }
            if (accept) {
                // Only approval changes membership, so only approval refreshes the conversations
                // and reloads the detail to update the member count. A rejection just removes the
                // row.
                runCatching { appState.refreshConversations() }
                loadGroupManageScreen(container, groupId, appState, snack, detailState, joinRequestsState, errorState, false)
            }
            snack.showSnackbar(if (accept) "已同意入群" else "已拒绝")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "操作失败，请稍后重试")
        } finally {
            // Runs on success, on failure and on cancellation, so the rows become enabled again in
            // every case.
            handlingRequestState.value = null
        }
    }
}

/** 运行一个群操作：进行中时忽略，成功提示 doneText，失败提示错误。 */
private fun runGroupAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    snack: SnackbarHostState,
    doneText: String,
    action: suspend () -> Unit,
) {
    // Returns without a message when another action is already running. The tap is simply dropped.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // 操作一结束就放开 busy，提示显示期间可以接着做下一个操作。
        val message = try {
            action()
            doneText
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Uses generic text when the exception has no message.
            e.message ?: "操作失败，请稍后重试"
        } finally {
            busy.value = false
        }
        snack.showSnackbar(message)
    }
}

/** 群公告的一行摘要：文字取首行，只有图片时显示图片数。 */
internal fun groupNoticeSummary(notice: String, imageCount: Int): String {
    // Trimming first drops leading blank lines, so the first line kept is never blank unless the
    // whole notice is. For example, "\n Hi\nthere" with 2 images gives "Hi [图片×2]", and an empty
    // notice with 0 images gives "未设置".
    val text = notice.trim().lineSequence().firstOrNull().orEmpty()
    return when {
        text.isNotEmpty() && imageCount > 0 -> "$text [图片×$imageCount]"
        text.isNotEmpty() -> text
        imageCount > 0 -> "[图片×$imageCount]"
        else -> "未设置"
    }
}

/** 聊天设置：置顶、免打扰、查找聊天记录、删除聊天记录（没有会话时禁用）。 */
@Composable
internal fun ChatSettingsContent(
    conversation: Conversation?,
    scope: CoroutineScope,
    container: AppContainer,
    appState: AppState,
    nav: Navigator,
    groupId: Long,
    snack: SnackbarHostState,
    detailState: MutableState<GroupDetail?>,
    deleteChatConfirmState: MutableState<Boolean>,
) {
    GroupChatSettingRows(
        conversation = conversation,
        nav = nav,
        groupId = groupId,
        detail = detailState,
        deleteChatConfirm = deleteChatConfirmState,
        onTogglePin = conversation?.let { PinnedToggle(it, scope, container, snack, appState) } ?: {},
        onToggleMute = conversation?.let { MutedToggle(it, scope, container, snack, appState) } ?: {},
    )
}

/** 群管理页的白底圆角卡片。 */
@Composable
internal fun ManageCard(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background, so the white fill follows the rounded corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cardWhite), content = content)
}

/** 卡片上方的小标题。 */
@Composable
internal fun ManageSectionTitle(text: String) {
    Text(
        text,
        color = textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 6.dp),
    )
}

/** 一条入群申请：头像、昵称、留言，右侧拒绝 / 同意。 */
@Composable
internal fun JoinRequestManageRow(request: GroupJoinRequest, enabled: Boolean, onAccept: () -> Unit, onReject: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(request.user.avatar, request.user.displayName, 40.dp, cornerRadius = 11.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text whatever width is left. The buttons stay at the right edge,
        // and long names or messages are cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(request.user.displayName, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                request.message.ifBlank { "申请加入群聊" },
                color = textSecondary,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Both buttons share the enabled flag, so while any request is being handled, every row is
        // locked.
        SmallActionButton("拒绝", onReject, enabled = enabled, primary = false)
        Spacer(Modifier.width(6.dp))
        SmallActionButton("同意", onAccept, enabled = enabled)
    }
}

/** 升级群聊入口（群主）：可升级时显示目标类型与上限，否则显示原因。 */
@Composable
internal fun GroupUpgradeRow(detail: GroupDetail, onUpgrade: () -> Unit) {
    // Without upgradeInfo, nothing is drawn and the row is left out entirely.
    val info = detail.group.upgradeInfo ?: return
    ManageRow(
        icon = Icons.Filled.Upgrade,
        title = "升级群聊",
        subtitle = if (info.canUpgrade) "可升级为${info.targetTypeLabel}（${info.targetLimitLabel}）" else info.reason.ifBlank { "暂不满足升级条件" },
        enabled = info.canUpgrade,
        onClick = onUpgrade,
    )
}

/** 选择新群主：列出其他成员，点选即回调。 */
@Composable
private fun TransferOwnerDialog(members: List<GroupMember>, onPick: (GroupMember) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择新群主", fontWeight = FontWeight.SemiBold) },
        text = {
            if (members.isEmpty()) {
                Text("群里还没有其他成员", color = textSecondary, fontSize = 13.sp)
            } else {
                // heightIn caps the list height, so a long member list scrolls inside the dialog
                // instead of growing it.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Rows are keyed by user id, which keeps item identity stable as the list
                    // changes.
                    items(members, key = { it.user.id }) { m ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { onPick(m) }
                                .padding(vertical = 8.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(m.user.avatar, m.displayName, 36.dp, cornerRadius = 10.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(m.displayName, color = textMain, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            if (m.isAdminRole) Text("管理员", color = orange, fontSize = 11.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = textSecondary) } },
        containerColor = cardWhite,
    )
}
