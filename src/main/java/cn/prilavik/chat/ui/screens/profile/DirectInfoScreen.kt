package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ConversationDetail
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.InputDialog
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.ReportDialog
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.dividerColor
import cn.prilavik.chat.ui.theme.isDark
import cn.prilavik.chat.ui.theme.primary
import cn.prilavik.chat.ui.theme.textHint
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.launch

private val DirectHeaderBrush: Brush
    @Composable
    get() {
        val c = isDark
        return if (c) {
            Brush.linearGradient(listOf(Color(0xFF241C14), Color(0xFF1C1813)))
        } else {
            Brush.linearGradient(listOf(Color(0xFFFFF0DC), Color(0xFFFFF8EF)))
        }
    }

/**
 * Chat-info screen for a one-to-one conversation. It covers the peer header, settings switches,
 * remark, search, share, report, block and the destructive actions. Dialogs are rendered outside
 * the scaffold and driven by the boolean state flags below.
 */
@Composable
fun DirectInfoScreen(container: AppContainer, nav: Navigator, conversationId: Long) {
    val me by container.appState.user.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    var detail by remember { mutableStateOf<ConversationDetail?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var sessionError by remember { mutableStateOf<String?>(null) }
    var remarkDialogOpen by remember { mutableStateOf(false) }
    var deleteDialogOpen by remember { mutableStateOf(false) }
    var deleteChatDialogOpen by remember { mutableStateOf(false) }
    var blockDialogOpen by remember { mutableStateOf(false) }
    var shareCardOpen by remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var reportReason by remember { mutableStateOf<String?>(null) }
    var pinned by remember { mutableStateOf(false) }
    var muted by remember { mutableStateOf(false) }
    var blocked by remember { mutableStateOf(false) }
    var remark by remember { mutableStateOf("") }
    var togglingSettings by remember { mutableStateOf(false) }

    // Loads the conversation detail and the per-conversation settings into the screen state.
    suspend fun load() {
        runCatching { container.repository.getConversationDetail(conversationId) }
            .onSuccess { loadedDetail ->
                detail = loadedDetail
                // Pinned state is derived from whether pinnedAt is present, not from a boolean
                // field.
                pinned = loadedDetail.pinnedAt != null
                muted = loadedDetail.muted
                blocked = loadedDetail.blocked
                remark = loadedDetail.remark.orEmpty()
                sessionError = null
            }
            .onFailure {
                sessionError = it.message ?: "加载失败"
            }

        isLoading = false
    }

    // Keyed on conversationId, so the detail reloads if the screen is reused for another
    // conversation.
    LaunchedEffect(conversationId) {
        load()
    }

    // The peer is the first member that is not the current user, falling back to the first member.
    val user = detail?.members?.firstOrNull { it.id != me?.id } ?: detail?.members?.firstOrNull()

    PageScaffold(
        title = "聊天信息",
        onBack = { nav.pop() },
        snackbarHost = snackbarHostState,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                isLoading -> LoadingState()
                // user is null when the detail has no members. That case shows the "会话不存在"
                // fallback instead of the content.
                sessionError != null || user == null -> ErrorState(
                    message = sessionError ?: "会话不存在",
                    onRetry = {
                        scope.launch {
                            isLoading = true
                            load()
                        }
                    },
                )
                else -> Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp),
                ) {
                    Spacer(modifier = Modifier.height(14.dp))
                    DirectProfileHeader(
                        user = user,
                        onClick = { nav.push(Route.UserProfile(user.id)) },
                    )

                    Spacer(modifier = Modifier.height(12.dp))
                    DirectSettingsCard(
                        user = user,
                        pinned = pinned,
                        muted = muted,
                        blocked = blocked,
                        onBack = { nav.pop() },
                        onProfileClick = { nav.push(Route.UserProfile(user.id)) },
                        onEditRemark = { remarkDialogOpen = true },
                        onSearchMessages = {
                            nav.push(
                                Route.ChatSearch(
                                    conversationId = conversationId,
                                    conversationName = user.displayName.orEmpty(),
                                ),
                            )
                        },
                        onShare = { shareCardOpen = true },
                        showReport = user.id != me?.id,
                        onReport = { reportOpen = true },
                        onPinChange = { shouldPin ->
                            if (!togglingSettings) {
                                // One flag guards both the pin and mute switches, so only one
                                // settings request runs at a time. Taps made while it is set are
                                // dropped, not queued.
                                togglingSettings = true
                                scope.launch {
                                    runCatching {
                                        val result = if (shouldPin) {
                                            container.repository.pinConversation(conversationId)
                                        } else {
                                            container.repository.unpinConversation(conversationId)
                                        }
                                        // The switch shows the value the repository returns, not
                                        // the value requested, so the server's answer decides the
                                        // final state.
                                        pinned = result
                                        container.chatRepository.refreshAll()
                                    }.onFailure {
                                        snackbarHostState.showSnackbar(it.message ?: "吸顶设置失败")
                                    }
                                    // The flag is cleared after success and failure alike.
                                    // Otherwise a single failed request would lock both switches.
                                    togglingSettings = false
                                }
                            }
                        },
                        onMuteChange = { shouldMute ->
                            if (!togglingSettings) {
                                // Shares the same flag as pinning, so a pin request in flight also
                                // blocks muting.
                                togglingSettings = true
                                scope.launch {
                                    runCatching {
                                        val result = if (shouldMute) {
                                            container.repository.muteConversation(conversationId)
                                        } else {
                                            container.repository.unmuteConversation(conversationId)
                                        }
                                        // As with pinning, the returned value is stored rather
                                        // than shouldMute.
                                        muted = result
                                        container.chatRepository.refreshAll()
                                    }.onFailure {
                                        snackbarHostState.showSnackbar(it.message ?: "免打扰设置失败")
                                    }
                                    togglingSettings = false
                                }
                            }
                        },
                        onClearMessages = { deleteChatDialogOpen = true },
                        onDeleteFriend = { deleteDialogOpen = true },
                        onToggleBlock = { blockDialogOpen = true },
                    )
                    Spacer(modifier = Modifier.height(14.dp))

                    Text(
                        "删除后将解除好友关系并清空本机聊天记录。",
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = textSecondary,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )

                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }

    if (remarkDialogOpen) {
        InputDialog(
            title = "设置备注",
            initialValue = remark,
            placeholder = "输入备注名",
            onConfirm = { value ->
                scope.launch {
                    runCatching {
                        if (user != null) {
                            container.repository.updateFriendRemark(user.id, value)
                        }
                        remark = value
                        container.chatRepository.refreshAll()
                    }.onFailure {
                        snackbarHostState.showSnackbar(it.message ?: "设置备注失败")
                    }
                    // The dialog closes after success or failure. A failure is reported only
                    // through the snackbar.
                    remarkDialogOpen = false
                }
            },
            onDismiss = { remarkDialogOpen = false },
            confirmText = "保存",
        )
    }

    if (deleteDialogOpen) {
        ConfirmDialog(
            title = "删除好友",
            message = "删除后将解除好友关系并清空本机聊天记录。",
            confirmText = "删除",
            onConfirm = {
                scope.launch {
                    runCatching {
                        if (user != null) {
                            container.repository.deleteFriend(user.id)
                        }
                        // Local messages are removed only after deleteFriend returns. If it
                        // throws, the history stays on the device.
                        container.database.messageDao().deleteConversation(conversationId)
                        // The nested runCatching means an eviction failure does not turn a
                        // completed friend deletion into a failure snackbar.
                        runCatching { container.chatRepository.evictConversation(conversationId) }
                        container.chatRepository.refreshAll()
                    }
                        .onSuccess {
                            // The dialog closes and the screen pops only on success. On failure it
                            // stays open so the action can be retried.
                            deleteDialogOpen = false
                            nav.pop()
                        }
                        .onFailure {
                            snackbarHostState.showSnackbar(it.message ?: "删除失败")
                        }
                }
            },
            onDismiss = { deleteDialogOpen = false },
            isDanger = true,
        )
    }

    if (deleteChatDialogOpen) {
        ConfirmDialog(
            title = "删除聊天记录",
            message = "删除后将清空本机与该好友的聊天记录，服务端会话也会一并删除，无法恢复。",
            confirmText = "删除",
            onConfirm = {
                scope.launch {
                    runCatching {
                        // The server conversation is deleted first. If this call throws, no local
                        // messages, cache or media are touched and the dialog stays open.
                        container.repository.deleteConversation(conversationId)
                        container.chatRepository.refreshAll()
                        // The nested runCatching keeps an eviction failure from aborting the
                        // remaining cleanup and the pop.
                        runCatching { container.chatRepository.evictConversation(conversationId) }

                        val messages = container.database.messageDao().recentByConversation(conversationId, 200).getOrNull()
                        messages?.forEach {
                            container.imageLoader.evictFile(context, it.filePath)
                            container.imageLoader.evictFile(context, it.attachmentUrl)
                            container.imageLoader.evictFile(context, it.thumbnailUrl)
                        }
                        container.mediaCache.clearConversationMedia(context, conversationId)
                        container.database.messageDao().deleteConversation(conversationId)
                    }
                        .onSuccess {
                            deleteChatDialogOpen = false
                            nav.pop()
                        }
                        .onFailure {
                            snackbarHostState.showSnackbar(it.message ?: "删除聊天记录失败")
                        }
                }
            },
            onDismiss = { deleteChatDialogOpen = false },
            isDanger = true,
        )
    }

    if (blockDialogOpen) {
        // Snapshot of blocked taken when the dialog composes. The title, the message and the
        // action chosen on confirm all come from this one value.
        val wasBlocked = blocked
        ConfirmDialog(
            title = if (wasBlocked) "解除黑名单" else "加入黑名单",
            message = if (wasBlocked) {
                "解除后你们仍不是好友，需要重新添加好友才能聊天。"
            } else {
                "拉黑后将解除好友关系，对方无法再给你发消息。"
            },
            confirmText = if (wasBlocked) "解除" else "拉黑",
            isDanger = !wasBlocked,
            onConfirm = {
                scope.launch {
                    runCatching {
                        if (user != null) {
                            if (wasBlocked) {
                                container.repository.unblockUser(user.id)
                            } else {
                                container.repository.blockUser(user.id)
                            }
                        }
                        container.chatRepository.refreshAll()
                    }.onSuccess {
                        blockDialogOpen = false
                        // Only unblocking leaves the screen. After blocking, the screen stays
                        // open.
                        if (wasBlocked) {
                            nav.pop()
                        }
                    }.onFailure {
                        snackbarHostState.showSnackbar(it.message ?: if (wasBlocked) "解除拉黑失败" else "拉黑失败")
                    }
                }
            },
            onDismiss = { blockDialogOpen = false },
        )
    }

    // The report dialog only opens for a loaded peer other than the current user, the same
    // condition as showReport.
    if (reportOpen && user != null && user.id != me?.id) {
        ReportDialog(
            title = "举报用户",
            reporting = reporting,
            reason = reportReason,
            onDismiss = {
                if (!reporting) {
                    reportOpen = false
                    reportReason = null
                }
            },
            onConfirm = { type, reason ->
                if (!reporting) {
                    // Set before launching, so a second confirm during the request is ignored.
                    reporting = true
                    scope.launch {
                        runCatching { container.repository.reportUser(user.id, type, reason) }
                            .onSuccess {
                                snackbarHostState.showSnackbar("举报已提交")
                                reportOpen = false
                                reportReason = null
                            }
                            .onFailure { snackbarHostState.showSnackbar(it.message ?: "举报失败") }
                        // Reset after either outcome so the dialog can be used again after a
                        // failure.
                        reporting = false
                    }
                }
            },
        )
    }

    if (shareCardOpen && user != null) {
        ShareFriendCardDialog(
            container = container,
            targetUserId = user.id,
            onDismiss = { shareCardOpen = false },
            onShare = { ok, failed ->
                scope.launch {
                    // Example: ok = 3 and two failures give "已分享到 3 个会话。 2 个发送失败。". ok = 0 with
                    // one failure gives only "1 个发送失败。".
                    val text = buildString {
                        if (ok > 0) append("已分享到 $ok 个会话。")
                        if (failed.isNotEmpty()) {
                            if (ok > 0) append(" ")
                            append("${failed.size} 个发送失败。")
                        }
                    }
                    // With ok = 0 and no failures the text is empty and no snackbar is shown.
                    if (text.isNotBlank()) snackbarHostState.showSnackbar(text)
                }
            },
        )
    }
}

@Composable
private fun DirectProfileHeader(
    user: User,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable so both the gradient and the ripple follow the
    // rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DirectHeaderBrush)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.avatarUrl, user.displayName, size = 68.dp)
        Spacer(modifier = Modifier.width(14.dp))

        // weight(1f) gives the texts the remaining width, so long names ellipsize and the chevron
        // stays at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = user.displayName ?: "",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The status line and its spacer are added only when currentStatus is non-null.
            user.currentStatus?.let { status ->
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = status,
                    color = textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = textHint)
    }
}

/**
 * The settings list for the peer. It holds no state; every action goes back to DirectInfoScreen
 * through its callbacks.
 */
@Composable
private fun DirectSettingsCard(
    user: User,
    pinned: Boolean,
    muted: Boolean,
    blocked: Boolean,
    onBack: () -> Unit,
    onProfileClick: () -> Unit,
    onEditRemark: () -> Unit,
    onSearchMessages: () -> Unit,
    onShare: () -> Unit,
    showReport: Boolean,
    onReport: () -> Unit,
    onPinChange: (Boolean) -> Unit,
    onMuteChange: (Boolean) -> Unit,
    onClearMessages: () -> Unit,
    onDeleteFriend: () -> Unit,
    onToggleBlock: () -> Unit,
) {
    SettingsCard {
        NavItem(
            icon = Icons.Default.Person,
            title = "Ta 的资料",
            subtitle = "查看用户资料",
            onClick = onProfileClick,
        )
        NavItem(
            icon = Icons.Default.Edit,
            title = "设置备注",
            subtitle = user.remark ?: "未设置",
            onClick = onEditRemark,
        )
        NavItem(
            icon = Icons.Default.Search,
            title = "查找聊天记录",
            onClick = onSearchMessages,
        )
        NavItem(
            icon = Icons.AutoMirrored.Filled.Send,
            title = "分享给好友",
            subtitle = "把 Ta 的名片发到好友会话",
            onClick = onShare,
        )
        // The report entry is hidden when the resolved user is the current user.
        if (showReport) {
            NavItem(
                icon = Icons.Default.Flag,
                title = "举报",
                subtitle = "向管理员提交举报",
                destructive = true,
                onClick = onReport,
            )
        }

        SettingsSwitch(
            title = "将该聊天置顶",
            checked = pinned,
            onCheckedChange = onPinChange,
        )

        SettingsSwitch(
            title = "消息免打扰",
            checked = muted,
            onCheckedChange = onMuteChange,
        )

        NavItem(
            icon = Icons.Default.Cancel,
            title = "清空聊天记录",
            destructive = true,
            onClick = onClearMessages,
        )

        NavItem(
            icon = Icons.Default.PersonRemove,
            title = "删除好友",
            destructive = true,
            onClick = onDeleteFriend,
        )

        // The icon, title, colour and hint below all switch on blocked, so the entry always offers
        // the opposite of the current state.
        NavItem(
            icon = if (blocked) Icons.Default.Undo else Icons.Default.Block,
            title = if (blocked) "解除黑名单" else "加入黑名单",
            destructive = !blocked,
            onClick = onToggleBlock,
        )

        Text(
            text = if (blocked) "解除后将恢复添加好友权限。" else "拉黑后将解除好友关系，对方无法再给你发消息。",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (blocked) textSecondary else textHint,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Rounded container for the settings rows. The border and background share one shape so the
 * outline and fill line up.
 */
@Composable
private fun SettingsCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, dividerColor.copy(alpha = 0.35f), shape)
            .background(MaterialTheme.colorScheme.surface, shape)
            .padding(vertical = 4.dp),
        content = content,
    )
}

/**
 * Single tappable row with icon, title, optional subtitle and chevron. destructive only changes
 * the icon and title colour to danger.
 */
@Composable
private fun NavItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (destructive) danger else textSecondary,
        )
        Spacer(modifier = Modifier.width(10.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = if (destructive) danger else MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Null and blank subtitles are both hidden, so no empty second line is reserved.
            if (!subtitle.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    subtitle,
                    color = textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = textHint)
    }
}

/**
 * Row with a trailing Switch, where tapping anywhere on the row toggles it.
 */
@Composable
private fun SettingsSwitch(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // Checked state comes only from the caller. The switch shows a change only after the
        // caller updates checked.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = primary,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = dividerColor.copy(alpha = 0.8f),
                uncheckedBorderColor = dividerColor.copy(alpha = 0.8f),
            ),
        )
    }
}
