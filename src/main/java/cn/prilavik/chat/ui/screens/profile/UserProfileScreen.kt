/*
 * Renders a user's profile page and runs the actions on it. UserProfileScreen creates all of its
 * screen state as remembered MutableState objects. It starts the profile and moments loads
 * whenever userId or groupId changes, and passes that state to UserProfileScreenContent. After the
 * Scaffold it composes the add, answer, remark, delete, block, report and share dialogs, each
 * driven by a boolean flag. load, loadMoments and requestFriend write their results back into the
 * MutableState objects they receive, so the UI recomposes from those objects and not from return
 * values. The hero, info, moments and action cards at the bottom hold no state and take only plain
 * values and callbacks.
 */
package cn.prilavik.chat.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.model.UserDetail
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.InputDialog
import cn.prilavik.chat.ui.components.JuziSnackbarHost
import cn.prilavik.chat.ui.components.PremiumBadges
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.ReportDialog
import cn.prilavik.chat.ui.components.premiumAvatarBorder
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.Bg
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Danger
import cn.prilavik.chat.ui.theme.Divider
import cn.prilavik.chat.ui.theme.Green
import cn.prilavik.chat.ui.theme.HeroBorder
import cn.prilavik.chat.ui.theme.HeroGradient
import cn.prilavik.chat.ui.theme.Orange
import cn.prilavik.chat.ui.theme.TextMain
import cn.prilavik.chat.ui.theme.TextSecondary
import cn.prilavik.chat.ui.theme.TextTertiary
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 用户资料页：资料头、基本信息、朋友圈预览与操作区（加好友、发消息、备注、删除、拉黑），
 * 右上角分享名片与举报；从群里打开时可进入群成员设置。
 */
@Composable
fun UserProfileScreen(container: AppContainer, nav: Navigator, userId: Long, groupId: Long?) {
    // me is null until the app state holds a user. While it is null, isSelf compares userId with
    // null and is false, and the add dialog's default text uses an empty name.
    val me by container.appState.user.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so queued messages survive recomposition. The same instance feeds the Scaffold's
    // host and every helper that shows a snackbar.
    val snack = remember { SnackbarHostState() }

    // loadingState starts true, before the LaunchedEffect below has run. Each state is kept as a
    // MutableState object rather than a delegated value so it can be passed to helpers, which
    // assign to it directly.
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val detailState = remember { mutableStateOf<UserDetail?>(null) }
    val remarkState = remember { mutableStateOf("") }
    val blockedState = remember { mutableStateOf(false) }
    val shareOpenState = remember { mutableStateOf(false) }
    val reportOpenState = remember { mutableStateOf(false) }
    val reportSubmitting = remember { mutableStateOf(false) }
    val reportError = remember { mutableStateOf<String?>(null) }
    val momentsState = remember { mutableStateOf<List<Moment>>(emptyList()) }
    val momentsLoadingState = remember { mutableStateOf(false) }
    val momentsErrorState = remember { mutableStateOf<String?>(null) }
    val showMomentsPageState = remember { mutableStateOf(false) }
    // Guards sendMessage: while it is true, another call returns at once, so two quick taps open
    // only one chat request.
    val actionLoadingState = remember { mutableStateOf(false) }
    // Each dialog flag is read after the Scaffold. Setting one to true composes its dialog, and
    // that dialog's confirm and dismiss handlers set it back to false.
    val answerDialogState = remember { mutableStateOf(false) }
    val addDialogState = remember { mutableStateOf(false) }
    val remarkDialogState = remember { mutableStateOf(false) }
    val deleteDialogState = remember { mutableStateOf(false) }
    val blockDialogState = remember { mutableStateOf(false) }
    // Recomputed on every recomposition, so it becomes true as soon as me arrives with a matching
    // id.
    val isSelf = userId == me?.id

    // Keyed on userId and groupId, so opening another profile cancels the running block and starts
    // again. The moments load is invoked only after the profile load's invoke has returned,
    // because both run in this one coroutine.
    LaunchedEffect(userId, groupId) {
        UserProfileLoad(container, userId, groupId, detailState, remarkState, blockedState, errorState, loadingState)()
        MomentsLoad(container, userId, momentsState, momentsLoadingState, momentsErrorState)()
    }

    // The Box lets the moments overlay be drawn after the Scaffold, on top of it, across the whole
    // screen.
    Box(Modifier.fillMaxSize()) {
        // UserProfileScreenContent(...) yields a value that is then called with the Scaffold
        // padding, so the insets reach the content through that second call.
        Scaffold(
            containerColor = Bg,
            snackbarHost = { JuziSnackbarHost(snack) },
        ) { padding ->
            UserProfileScreenContent(
                loadingState = loadingState,
                errorState = errorState,
                detailState = detailState,
                scope = scope,
                container = container,
                userId = userId,
                groupId = groupId,
                nav = nav,
                remarkState = remarkState,
                blockedState = blockedState,
                isSelf = isSelf,
                shareOpenState = shareOpenState,
                reportOpenState = reportOpenState,
                momentsState = momentsState,
                momentsLoadingState = momentsLoadingState,
                momentsErrorState = momentsErrorState,
                showMomentsPageState = showMomentsPageState,
                actionLoadingState = actionLoadingState,
                snack = snack,
                answerDialogState = answerDialogState,
                addDialogState = addDialogState,
                remarkDialogState = remarkDialogState,
                deleteDialogState = deleteDialogState,
                blockDialogState = blockDialogState,
            )(padding)
        }

        // Read into a local val so that the null check and the later use of detail.user see the
        // same value.
        val detail = detailState.value
        // 用户的全部动态（整页覆盖）
        if (showMomentsPageState.value && detail != null) {
            // Closing the overlay only clears its flag. A reopen needs a loaded detail again,
            // because the check above also requires detail to be non-null.
            UserMomentsOverlay(container, detail.user) { showMomentsPageState.value = false }
        }
    }

    // Returns early while no detail has loaded. No dialog below is composed until detailState
    // holds a value, even if its flag is already true; the dialog appears once a load succeeds.
    val detail = detailState.value ?: return

    // 普通好友申请：附一句验证消息
    if (addDialogState.value) {
        // The confirm handler hides the dialog before launching, so one confirm sends one request.
        InputDialog(
            title = "添加好友",
            initialValue = "我是${me?.displayName.orEmpty()}",
            placeholder = "填写验证消息",
            onConfirm = { message ->
                addDialogState.value = false
                scope.launch {
                    // Runs in the screen's coroutine scope, so leaving the screen cancels it.
                    // requestFriend rethrows that cancellation instead of reporting it as an
                    // error.
                    requestFriend(container, userId, groupId, message, null, snack, detailState, remarkState, blockedState, errorState)
                }
            },
            onDismiss = { addDialogState.value = false },
            confirmText = "发送",
        )
    }

    // 对方设置了问题验证：回答正确才能发送申请
    if (answerDialogState.value) {
        // A blank answer returns from the lambda without closing the dialog, so the user stays on
        // it. Only a non-blank answer closes the dialog and sends.
        InputDialog(
            title = "回答验证问题",
            label = detail.friendQuestion.ifBlank { "对方设置了验证问题" },
            placeholder = "输入答案",
            onConfirm = { answer ->
                if (answer.isBlank()) return@InputDialog
                answerDialogState.value = false
                scope.launch {
                    // Sends an empty message with the answer. The add dialog does the reverse: its
                    // message, with a null answer.
                    requestFriend(container, userId, groupId, "", answer, snack, detailState, remarkState, blockedState, errorState)
                }
            },
            onDismiss = { answerDialogState.value = false },
            confirmText = "发送申请",
        )
    }

    if (remarkDialogState.value) {
        // The current remark prefills the field, so saving without edits sends the same remark
        // again.
        InputDialog(
            title = "设置备注",
            initialValue = remarkState.value,
            placeholder = "输入备注名",
            onConfirm = { value ->
                remarkDialogState.value = false
                scope.launch {
                    saveRemarkAction(container, detail.user, value, snack, remarkState)
                    // The conversation refresh runs after the save finishes. runCatching discards
                    // any refresh failure, so no error from it reaches the user.
                    runCatching { container.appState.refreshConversations() }
                }
            },
            onDismiss = { remarkDialogState.value = false },
            confirmText = "保存",
        )
    }

    if (deleteDialogState.value) {
        // The dialog is hidden before the delete is launched, so a second tap on confirm cannot
        // start it twice.
        ConfirmDialog(
            title = "删除好友",
            message = "删除后将解除好友关系并清空本机聊天记录。",
            confirmText = "删除",
            isDanger = true,
            onConfirm = {
                deleteDialogState.value = false
                scope.launch { deleteDirectFriendAndConversation(container, userId, 0L, nav, snack) }
            },
            onDismiss = { deleteDialogState.value = false },
        )
    }

    if (blockDialogState.value) {
        // Read once per composition, so the title, message, danger style and the ToggleUserBlock
        // argument all use the same value. For example, when blocked is true the dialog offers
        // unblocking and isDanger is false.
        val wasBlocked = blockedState.value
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
                blockDialogState.value = false
                scope.launch(block = ToggleUserBlock(detail.user, wasBlocked, container, context, nav, snack))
            },
            onDismiss = { blockDialogState.value = false },
        )
    }

    // Never shown on the user's own profile, even if reportOpenState is true.
    if (reportOpenState.value && !isSelf) {
        ReportDialog(
            title = "举报用户",
            reporting = reportSubmitting.value,
            reason = null,
            onDismiss = {
                if (!reportSubmitting.value) {
                    // Dismissal is ignored while a submit is running, so the dialog cannot close
                    // mid-request. A dismissal also clears the previous error.
                    reportOpenState.value = false
                    reportError.value = null
                }
            },
            onConfirm = { reason, note ->
                if (!reportSubmitting.value) {
                    // Set before the launch, so a second confirm that arrives before the coroutine
                    // runs sees true and does nothing. The error is cleared so a retry does not
                    // show the old message. Both states are passed on to ReportUserSubmit.
                    reportSubmitting.value = true
                    reportError.value = null
                    scope.launch {
                        ReportUserSubmit(container, userId, reason, note, snack, reportOpenState, reportError, reportSubmitting)()
                    }
                }
            },
            error = reportError.value,
        )
    }

    if (shareOpenState.value) {
        // onShared hands sent and failedNames to shareResultSnackbar in a new coroutine in the
        // screen's scope, so the dialog callback returns at once.
        ShareFriendCardDialog(
            container = container,
            userId = userId,
            onDismiss = { shareOpenState.value = false },
            onShared = { sent, failedNames -> scope.launch { shareResultSnackbar(failedNames, sent, snack) } },
        )
    }
}

/**
 * 加载资料：用户详情（带群上下文），再取好友备注与是否已拉黑；后两者失败时保留原值。
 */
internal suspend fun load(
    container: AppContainer,
    userId: Long,
    groupId: Long?,
    detail: MutableState<UserDetail?>,
    remark: MutableState<String>,
    blocked: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Only userDetail can fail the whole load. If it throws, remark and blocked are left untouched
    // and error receives the message. The friends and blocked-user lookups are each wrapped in
    // runCatching, so a failure in either keeps its old value and the load still counts as a
    // success. No loading flag is touched here.
    try {
        // groupId is passed through as it is, including null.
        detail.value = container.social.userDetail(userId, groupId)
        // A user who is not in the friends list, or whose remark is null, gets an empty remark.
        // For example, with friends 3 and 7 and userId 5, remark becomes empty.
        runCatching { container.social.friends() }.onSuccess { friends ->
            remark.value = friends.firstOrNull { it.user.id == userId }?.remark.orEmpty()
        }
        // True only if some returned user has this id. An empty list sets the value to false.
        runCatching { container.social.blockedUsers() }.onSuccess { users ->
            blocked.value = users.any { it.id == userId }
        }
        // Cleared only after userDetail succeeds, so a successful retry removes an earlier error
        // message.
        error.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a key change or leaving the screen stops the coroutine
        // instead of showing a load error. This catch must stay above the general Exception catch.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "加载失败，请稍后重试"
    }
}

/** 重新加载资料（重试按钮），加载期间显示整页加载。 */
internal suspend fun refreshProfile(
    loading: MutableState<Boolean>,
    container: AppContainer,
    userId: Long,
    groupId: Long?,
    detail: MutableState<UserDetail?>,
    remark: MutableState<String>,
    blocked: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Arguments are positional, with loading last, the same order the LaunchedEffect uses. Keep
    // that order when editing either call.
    UserProfileLoad(container, userId, groupId, detail, remark, blocked, error, loading)()
}

/** 资料页的朋友圈预览：取最近几条动态。 */
internal suspend fun loadMoments(
    container: AppContainer,
    userId: Long,
    loading: MutableState<Boolean>,
    moments: MutableState<List<Moment>>,
    error: MutableState<String?>,
) {
    // Set before the request and reset in finally, so it ends false after success, failure or
    // cancellation.
    loading.value = true
    try {
        // 6 is passed to userMoments as is. MomentPreviewRow shows at most four images from
        // whatever comes back.
        moments.value = container.social.userMoments(userId, 6).moments
        // A success clears an earlier error. A failure keeps the old list, and ProfileMomentsCard
        // shows the retry text only when that list is empty.
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "动态加载失败"
    } finally {
        loading.value = false
    }
}

/** 发消息：取得（或创建）与对方的单聊会话后打开聊天。 */
internal fun sendMessage(
    scope: CoroutineScope,
    actionLoading: MutableState<Boolean>,
    container: AppContainer,
    userId: Long,
    nav: Navigator,
    snack: SnackbarHostState,
) {
    // The flag is set before the launch, so a call made while a request is running returns without
    // starting another one.
    if (actionLoading.value) return
    actionLoading.value = true
    scope.launch {
        try {
            // Only the conversation's id is used, as the target of Route.Chat.
            val conversation = container.chat.ensureDirect(userId)
            nav.push(Route.Chat(conversation.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "打开聊天失败")
        } finally {
            // Reset in finally, so the send button is enabled again after success, failure or
            // cancellation.
            actionLoading.value = false
        }
    }
}

/** 发送好友申请，成功后重新加载资料（申请中 / 已成为好友）。 */
private suspend fun requestFriend(
    container: AppContainer,
    userId: Long,
    groupId: Long?,
    message: String,
    answer: String?,
    snack: SnackbarHostState,
    detail: MutableState<UserDetail?>,
    remark: MutableState<String>,
    blocked: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // A status of "accepted" counts as an immediate friendship: the snackbar says so and
    // conversations are refreshed. Any other status is reported as a sent request. The profile
    // reloads in both cases so the buttons show the new state.
    try {
        val request = container.social.sendFriendRequest(userId, message, answer)
        // showSnackbar suspends until the snackbar is dismissed, so the reload below starts only
        // after the message has gone.
        snack.showSnackbar(if (request.status == "accepted") "已添加为好友" else "好友申请已发送")
        // load does not touch the loading flag, so this reload does not put the page back into its
        // loading state.
        load(container, userId, groupId, detail, remark, blocked, error)
        if (request.status == "accepted") runCatching { container.appState.refreshConversations() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "发送失败，请稍后重试")
    }
}

/**
 * 资料头：渐变背景、返回与右上角操作（群成员设置、分享名片、举报）、头像、昵称与徽章、在线状态、
 * 橘子号与个性签名。
 */
@Composable
internal fun ProfileHero(
    user: User,
    onBack: () -> Unit,
    onGroupSettings: (() -> Unit)?,
    showActions: Boolean,
    onShare: () -> Unit,
    onReport: () -> Unit,
) {
    // background is applied before padding, so the 18 dp bottom padding lies inside the gradient.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(HeroGradient))
            .padding(bottom = 18.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TextMain)
            }
            // The weighted spacer pushes every later icon to the right edge and keeps the back
            // button on the left.
            Spacer(Modifier.weight(1f))
            // A null callback hides the group settings icon entirely.
            if (onGroupSettings != null) {
                IconButton(onClick = onGroupSettings) {
                    Icon(Icons.Outlined.ManageAccounts, contentDescription = "群成员设置", tint = TextMain)
                }
            }
            // One flag controls share and report together, so neither can be shown without the
            // other.
            if (showActions) {
                IconButton(onClick = onShare) {
                    Icon(Icons.Outlined.Share, contentDescription = "分享名片", tint = TextMain)
                }
                IconButton(onClick = onReport) {
                    Icon(Icons.Outlined.ReportProblem, contentDescription = "举报", tint = TextMain)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Two borders share the same 22 dp shape: a plain 2.5 dp white border, then
            // premiumAvatarBorder with the VIP level and prettyId.
            Avatar(
                user.avatar,
                user.displayName,
                76.dp,
                Modifier
                    .border(2.5.dp, CardWhite, RoundedCornerShape(22.dp))
                    .premiumAvatarBorder(user.activeVipLevel, user.prettyId, RoundedCornerShape(22.dp), 2.5.dp, false),
                cornerRadius = 22.dp,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                PremiumName(
                    user.displayName,
                    user.activeVipLevel,
                    user.prettyId,
                    Modifier.fillMaxWidth(),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Badges and their 4 dp spacer appear only when the VIP level is above zero or
                // prettyId is set. Otherwise only the 5 dp gap below remains.
                if (user.activeVipLevel > 0 || user.prettyId) {
                    Spacer(Modifier.height(4.dp))
                    PremiumBadges(user.activeVipLevel, user.prettyId, prettyNumber = user.orangeId)
                }
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // For offline users the dot and label are left out, so the orangeId text
                    // starts at the row's left edge.
                    if (user.online) {
                        Box(Modifier.size(6.dp).background(Green, CircleShape))
                        Spacer(Modifier.width(4.dp))
                        Text("在线", color = Green, fontSize = 11.sp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("橘子号 ${user.orangeId}", color = TextSecondary, fontSize = 12.sp, maxLines = 1)
                }
                // A blank signature removes both the spacer and the text, so the header gets
                // shorter.
                if (user.signature.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        user.signature,
                        color = TextSecondary,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** 基本信息卡片：性别、地区、个性签名。 */
@Composable
internal fun ProfileInfoCard(user: User) {
    // Dividers are inset 16 dp from the start. Blank gender, region or signature values show
    // placeholder text, but orangeId is shown as it is.
    ProfileCard {
        InfoRow("橘子号", user.orangeId)
        HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Divider)
        InfoRow("性别", user.genderText.ifBlank { "未设置" })
        HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Divider)
        InfoRow("地区", user.region.ifBlank { "未设置" })
        HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Divider)
        InfoRow("个性签名", user.signature.ifBlank { "这个人很懒，什么都没写" })
    }
}

/**
 * 朋友圈预览卡片：最近动态的图片缩略图（没有图片时显示文字），点卡片进入全部动态；
 * 加载失败时点按重试。
 */
@Composable
internal fun ProfileMomentsCard(
    moments: List<Moment>,
    loading: Boolean,
    error: String?,
    onRefresh: () -> Unit,
    onOpenMoments: () -> Unit,
    onOpenMoment: (Moment) -> Unit,
) {
    // The whole header row opens the full moments list. The retry text and each preview have their
    // own click targets inside that row.
    ProfileCard {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenMoments)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("朋友圈", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(14.dp))
            Box(Modifier.weight(1f)) {
                // Branch order matters. Loading wins, and an error is shown only when no moments
                // are held. For example, with an error set and three moments in the list, the else
                // branch still shows the previews.
                when {
                    loading -> CircularProgressIndicator(Modifier.size(18.dp), color = Orange, strokeWidth = 2.dp)
                    error != null && moments.isEmpty() -> Text(
                        "$error，点按重试",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable(onClick = onRefresh),
                    )
                    // This check ensures the else branch always passes a non-empty list, which
                    // MomentPreviewRow needs when it calls first().
                    moments.isEmpty() -> Text("暂无动态", color = TextTertiary, fontSize = 12.sp)
                    else -> MomentPreviewRow(moments, onOpenMoment)
                }
            }
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = TextTertiary, modifier = Modifier.size(18.dp))
        }
    }
}

/** 最近动态：有图片时最多四张缩略图，否则显示最近一条的文字。 */
@Composable
private fun MomentPreviewRow(moments: List<Moment>, onOpenMoment: (Moment) -> Unit) {
    // Pairs each image with its moment, in list order, then keeps the first four pairs. For
    // example, moments with 3, 0 and 2 images give the first moment's three images and the third
    // moment's first image.
    val withImages = moments.flatMap { m -> m.images.map { m to it } }.take(4)
    // With no images at all, the row shows the first moment's text. The card guarantees a
    // non-empty list, so first() has an element.
    if (withImages.isEmpty()) {
        val latest = moments.first()
        Text(
            latest.text,
            color = TextSecondary,
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.clickable { onOpenMoment(latest) },
        )
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each thumbnail opens its own moment, so two images from one moment open the same moment.
        withImages.forEach { (moment, url) ->
            AsyncImage(
                model = url,
                contentDescription = "动态图片",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Bg)
                    .clickable { onOpenMoment(moment) },
            )
        }
    }
}

/**
 * 操作区：自己的资料显示"编辑资料"；好友（或从群里打开、不限好友时）显示"发消息"；否则显示加好友
 * （申请中 / 对方关闭了申请时不可点）。其余为备注、拉黑与删除好友。
 */
@Composable
internal fun ProfileActionCard(
    detail: UserDetail,
    isSelf: Boolean,
    actionLoading: Boolean,
    onEditProfile: () -> Unit,
    onPrimaryAction: () -> Unit,
    onAddFriend: () -> Unit,
    onRemark: () -> Unit,
    onDelete: () -> Unit,
    isFriendOnly: Boolean,
    isBlocked: Boolean,
    onBlockUser: () -> Unit,
) {
    // The choice is made in branch order. A non-friend reaches the send button only when
    // isFriendOnly is false, and then also gets the add button below it.
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
        when {
            isSelf -> ActionButton("编辑资料", enabled = true, loading = false, onClick = onEditProfile)
            detail.isFriend || !isFriendOnly -> {
                // Disabled while actionLoading is true or the user is blocked. Only actionLoading
                // shows the spinner, so a blocked user sees a dimmed label.
                ActionButton("发消息", enabled = !actionLoading && !isBlocked, loading = actionLoading, onClick = onPrimaryAction)
                if (!detail.isFriend) {
                    Spacer(Modifier.height(10.dp))
                    AddFriendButton(detail, onAddFriend)
                }
            }
            else -> AddFriendButton(detail, onAddFriend)
        }
        // The remark and delete rows, and their dividers, sit inside the same isFriend checks. A
        // non-friend card therefore holds only the block row, with no stray divider.
        if (!isSelf) {
            Spacer(Modifier.height(12.dp))
            ProfileCard(Modifier.padding(horizontal = 0.dp)) {
                if (detail.isFriend) {
                    ActionRow("设置备注", color = TextMain, onClick = onRemark)
                    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Divider)
                }
                // Unblocking uses the main text colour, and blocking uses the danger colour.
                ActionRow(if (isBlocked) "解除黑名单" else "加入黑名单", color = if (isBlocked) TextMain else Danger, onClick = onBlockUser)
                if (detail.isFriend) {
                    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Divider)
                    ActionRow("删除好友", color = Danger, onClick = onDelete)
                }
            }
        }
    }
}

/**
 * requestPending is checked first, so a pending request shows the waiting label even if requests
 * are also blocked. Both disabled buttons still get onAddFriend, but a disabled Button does not
 * call it.
 */
@Composable
private fun AddFriendButton(detail: UserDetail, onAddFriend: () -> Unit) {
    when {
        detail.requestPending -> ActionButton("等待验证", enabled = false, loading = false, onClick = onAddFriend)
        detail.friendRequestsBlocked -> ActionButton("对方已关闭好友申请", enabled = false, loading = false, onClick = onAddFriend)
        else -> ActionButton("添加到通讯录", enabled = true, loading = false, onClick = onAddFriend)
    }
}

/**
 * loading only swaps the label for a white spinner and does not disable the button; callers pass
 * enabled separately. Disabled buttons use orange at 35% alpha.
 */
@Composable
private fun ActionButton(text: String, enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Orange, disabledContainerColor = Orange.copy(alpha = 0.35f)),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * clickable is applied before padding, so the whole padded row responds to taps, not only the
 * text.
 */
@Composable
private fun ActionRow(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        color = color,
        fontSize = 15.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    )
}

/**
 * Labels take a fixed 76 dp column so values line up across rows. Values take the remaining width
 * and wrap, top-aligned with their label.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = TextSecondary, fontSize = 14.sp, modifier = Modifier.width(76.dp))
        Text(value, color = TextMain, fontSize = 14.sp, modifier = Modifier.weight(1f))
    }
}

/**
 * The default modifier adds 14 dp side margins. A caller's own modifier replaces that default, as
 * ProfileActionCard does with zero padding inside its own 14 dp column. fillMaxWidth is always
 * added after the caller's modifier.
 */
@Composable
private fun ProfileCard(modifier: Modifier = Modifier.padding(horizontal = 14.dp), content: @Composable () -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = CardWhite,
        border = androidx.compose.foundation.BorderStroke(0.5.dp, HeroBorder.copy(alpha = 0.4f)),
    ) {
        Column { content() }
    }
}
