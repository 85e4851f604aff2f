/*
 * Builds the chat-info screen for a one-to-one conversation and the actions it offers on the other
 * member. All screen state sits in remembered MutableState holders. A launched load fills them
 * once per conversation id. The screen then shows a loading view, an error view with retry, or a
 * scrolling column with a profile header and a settings card. Rows in the card only set dialog
 * flags. The dialogs drawn after the scaffold pass the same holders to top-level helpers such as
 * changePinned, submitReport and the confirm functions; these close the dialog and then launch the
 * network work in the screen's coroutine scope. A separate dialog lets the user pick friends to
 * receive the peer's contact card, with a selection limit read from the wallet public config.
 */
package cn.prilavik.chat.ui.screens.profile

import android.content.Context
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.ConversationDetail
import cn.prilavik.chat.data.model.Friend
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.ui.components.Avatar
import cn.prilavik.chat.ui.components.ConfirmDialog
import cn.prilavik.chat.ui.components.ErrorState
import cn.prilavik.chat.ui.components.InputDialog
import cn.prilavik.chat.ui.components.LoadingState
import cn.prilavik.chat.ui.components.MenuRow
import cn.prilavik.chat.ui.components.PageScaffold
import cn.prilavik.chat.ui.components.PremiumBadges
import cn.prilavik.chat.ui.components.PremiumName
import cn.prilavik.chat.ui.components.ReportDialog
import cn.prilavik.chat.ui.components.SettingSwitchRow
import cn.prilavik.chat.ui.components.premiumAvatarBorder
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import cn.prilavik.chat.ui.theme.IsDark
import cn.prilavik.chat.ui.theme.cardWhite
import cn.prilavik.chat.ui.theme.creamBorder
import cn.prilavik.chat.ui.theme.danger
import cn.prilavik.chat.ui.theme.divider
import cn.prilavik.chat.ui.theme.dividerColor
import cn.prilavik.chat.ui.theme.green
import cn.prilavik.chat.ui.theme.isDark
import cn.prilavik.chat.ui.theme.orange
import cn.prilavik.chat.ui.theme.prettyPurple
import cn.prilavik.chat.ui.theme.prettySoft
import cn.prilavik.chat.ui.theme.primary
import cn.prilavik.chat.ui.theme.textHint
import cn.prilavik.chat.ui.theme.textMain
import cn.prilavik.chat.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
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

@Composable
fun DirectInfoScreen(container: AppContainer, nav: Navigator, conversationId: Long) {
    // Collected with the lifecycle, so updates stop while the screen is not at least started.
    // While this is null, every `!= me?.id` check below is true, so each member counts as someone
    // other than the current user and the report row is shown.
    val me by container.appState.user.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Remembered here and passed both to the scaffold and to every helper, so messages from
    // launched work appear in this screen's snackbar host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Scope tied to this composition. Saves, toggles, deletes and reports launched through it are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Null until the first successful load. The peer below is derived from it again on every
    // recomposition.
    val detail = remember { mutableStateOf<ConversationDetail?>(null) }
    // Starts true so the first frame shows the loading view. Otherwise the not-yet-loaded detail
    // would leave user null and show the missing-conversation error.
    val isLoading = remember { mutableStateOf(true) }
    val sessionError = remember { mutableStateOf<String?>(null) }
    val remarkDialogOpen = remember { mutableStateOf(false) }
    val deleteDialogOpen = remember { mutableStateOf(false) }
    val deleteChatDialogOpen = remember { mutableStateOf(false) }
    val blockDialogOpen = remember { mutableStateOf(false) }
    val shareCardOpen = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    // True while a report request is in flight. It blocks resubmission in submitReport and blocks
    // dismissing the report dialog.
    val reporting = remember { mutableStateOf(false) }
    val reportError = remember { mutableStateOf<String?>(null) }
    val pinned = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    val blocked = remember { mutableStateOf(false) }
    // The friend remark, or else a conversation title that differs from the peer's name (see
    // loadDirectInfo).
    val remark = remember { mutableStateOf("") }
    // Busy flag handed to both switch handlers; see changePinned for how it drops overlapping
    // taps.
    val togglingSettings = remember { mutableStateOf(false) }

    // Keyed on conversationId, so the load runs once on entry and again only if the screen is
    // reused for another conversation; ordinary recompositions do not restart it.
    LaunchedEffect(conversationId) {
        loadDirectInfoAction(isLoading, container, conversationId, detail, pinned, muted, blocked, remark, sessionError)
    }

    // The peer is the first member that is not the current user, falling back to the first member.
    val user = detail.value?.members?.firstOrNull { it.id != me?.id } ?: detail.value?.members?.firstOrNull()

    PageScaffold(
        title = "聊天信息",
        onBack = { nav.pop() },
        snackbarHostState = snackbarHostState,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order matters. Loading wins over any error, and a stored error message wins
            // over the missing-peer text, so a failed load shows the exception message rather than
            // the generic one.
            when {
                isLoading.value -> LoadingState()
                // A load that succeeds but returns no members leaves user null with no error. That
                // case lands here and shows the fallback text.
                sessionError.value != null || user == null -> ErrorState(
                    message = sessionError.value ?: "会话不存在",
                    onRetry = {
                        scope.launch {
                            // Retry reruns the same load in the screen scope, writing into the
                            // same holders as the initial effect.
                            loadDirectInfoAction(isLoading, container, conversationId, detail, pinned, muted, blocked, remark, sessionError)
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
                    // Tapping the header and the profile row both push the same UserProfile route
                    // for the peer.
                    DirectProfileHeader(
                        user = user,
                        onClick = { nav.push(Route.UserProfile(user.id)) },
                    )

                    Spacer(modifier = Modifier.height(12.dp))
                    // The search page title uses the remark when it is not blank, otherwise the
                    // peer's display name; for example, an empty remark and display name "Lin"
                    // give "Lin". showReport hides the report row when the peer is the current
                    // user, which the first-member fallback can produce.
                    DirectSettingsCard(
                        user = user,
                        pinned = pinned.value,
                        muted = muted.value,
                        blocked = blocked.value,
                        // This screen is opened from the chat, so sending a message goes back to it.
                        onSendMessage = { nav.pop() },
                        onOpenProfile = { nav.push(Route.UserProfile(user.id)) },
                        onRemark = { remarkDialogOpen.value = true },
                        onSearch = {
                            nav.push(
                                Route.ChatSearch(
                                    conversationId = conversationId,
                                    title = remark.value.ifBlank { user.displayName },
                                ),
                            )
                        },
                        onShareCard = { shareCardOpen.value = true },
                        showReport = user.id != me?.id,
                        onReport = { reportOpen.value = true },
                        // One flag guards both the pin and mute switches, so only one settings
                        // request runs at a time; the switch moves at once and rolls back on failure.
                        onPinChange = PinnedToggle(scope, togglingSettings, pinned, container, conversationId, snackbarHostState),
                        onMuteChange = MutedToggle(scope, togglingSettings, muted, container, conversationId, snackbarHostState),
                        onDeleteChat = { deleteChatDialogOpen.value = true },
                        onDelete = { deleteDialogOpen.value = true },
                        onBlock = { blockDialogOpen.value = true },
                    )
                    Spacer(modifier = Modifier.height(14.dp))

                    // Same wording as the delete-friend dialog, placed under the card so the
                    // warning is visible before the row is tapped.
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

    // Dialogs are drawn after the scaffold, outside its content. They overlay the whole page and
    // are driven only by their own flags, whichever branch the content is in.
    if (remarkDialogOpen.value) {
        InputDialog(
            title = "设置备注",
            initialValue = remark.value,
            placeholder = "输入备注名",
            onConfirm = { value ->
                // The dialog closes at once. A failure is reported only through the snackbar.
                remarkDialogOpen.value = false
                scope.launch {
                    // Uses the user from the last recomposition. The save and the list refresh run
                    // in sequence in one coroutine, so if saveRemarkAction throws, the refresh is
                    // skipped.
                    saveRemarkAction(container, user, value, snackbarHostState, remark)
                    // The conversation list shows the remark as the chat title.
                    runCatching { container.appState.refreshConversations() }
                }
            },
            onDismiss = { remarkDialogOpen.value = false },
            confirmText = "保存",
        )
    }

    // This dialog opens only from the loaded content, where user was non-null. The handler still
    // takes a nullable user and is rebuilt from the current value on each recomposition.
    if (deleteDialogOpen.value) {
        ConfirmDialog(
            title = "删除好友",
            message = "删除后将解除好友关系并清空本机聊天记录。",
            confirmText = "删除",
            // Deletes the friend and every local conversation with them, then returns home.
            onConfirm = DeleteFriendConfirm(user, scope, deleteDialogOpen, container, conversationId, nav, snackbarHostState),
            onDismiss = { deleteDialogOpen.value = false },
            isDanger = true,
        )
    }

    if (deleteChatDialogOpen.value) {
        ConfirmDialog(
            title = "删除聊天记录",
            message = "删除后将清空本机与该好友的聊天记录，服务端会话也会一并删除，无法恢复。",
            confirmText = "删除",
            // Deletes the conversation on the server and locally, then returns home.
            onConfirm = DeleteChatConfirm(scope, deleteChatDialogOpen, container, conversationId, context, nav, snackbarHostState),
            onDismiss = { deleteChatDialogOpen.value = false },
            isDanger = true,
        )
    }

    if (blockDialogOpen.value) {
        // Read once per recomposition so that the title, message, button text, danger style and
        // the direction passed to BlockToggleConfirm all come from the same value. With blocked
        // true, the dialog offers unblocking and is not styled as dangerous.
        val wasBlocked = blocked.value
        ConfirmDialog(
            title = if (wasBlocked) "解除黑名单" else "加入黑名单",
            message = if (wasBlocked) {
                "解除后你们仍不是好友，需要重新添加好友才能聊天。"
            } else {
                "拉黑后将解除好友关系，对方无法再给你发消息。"
            },
            confirmText = if (wasBlocked) "解除" else "拉黑",
            isDanger = !wasBlocked,
            // Blocking and unblocking both refresh the conversation list and leave the screen.
            onConfirm = BlockToggleConfirm(scope, blockDialogOpen, user, wasBlocked, container, context, nav, snackbarHostState),
            onDismiss = { blockDialogOpen.value = false },
        )
    }

    // The peer is checked again here, not only by hiding the row. If a reload changes the peer or
    // the signed-in user to the same id, the dialog stops being drawn instead of offering a
    // self-report.
    if (reportOpen.value && user != null && user.id != me?.id) {
        ReportDialog(
            title = "举报用户",
            reporting = reporting.value,
            reason = null,
            onDismiss = {
                if (!reporting.value) {
                    // Dismiss does nothing while a request is in flight. Otherwise it also clears
                    // the last error, so a reopened dialog starts without the old message.
                    reportOpen.value = false
                    reportError.value = null
                }
            },
            onConfirm = ReportSubmitHandler(scope, reporting, reportError, container, user, snackbarHostState, reportOpen),
            error = reportError.value,
        )
    }

    // user needs its own null check here because this block runs outside the content branch that
    // proved it non-null. onShared gets the count sent and the names that failed, and the snackbar
    // is launched because showing it suspends.
    if (shareCardOpen.value && user != null) {
        ShareFriendCardDialog(
            container = container,
            userId = user.id,
            onDismiss = { shareCardOpen.value = false },
            onShared = { sent, failedNames ->
                scope.launch { shareResultSnackbar(failedNames, sent, snackbarHostState) }
            },
        )
    }
}

/** 删除聊天确认：关闭确认框后删除会话（服务端与本机）。 */
internal fun confirmDeleteChat(
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    container: AppContainer,
    conversationId: Long,
    context: Context,
    nav: Navigator,
    snack: SnackbarHostState,
) {
    // The flag is cleared before launching, so the dialog disappears on the next frame while the
    // deletion runs in the screen scope.
    dialogOpen.value = false
    scope.launch { deleteDirectConversation(container, conversationId, context, nav, snack) }
}

/** 删除好友确认：关闭确认框后删除好友及与其相关的本机会话。 */
internal fun confirmDeleteFriend(
    user: User?,
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    container: AppContainer,
    conversationId: Long,
    nav: Navigator,
    snack: SnackbarHostState,
) {
    dialogOpen.value = false
    // The dialog closes even when no peer is loaded. In that case nothing is launched.
    val peer = user ?: return
    scope.launch { deleteDirectFriendAndConversation(container, peer.id, conversationId, nav, snack) }
}

/** 拉黑 / 解除拉黑确认：关闭确认框后按 unblock 的方向执行。 */
internal fun confirmBlockToggle(
    scope: CoroutineScope,
    dialogOpen: MutableState<Boolean>,
    user: User?,
    unblock: Boolean,
    container: AppContainer,
    context: Context,
    nav: Navigator,
    snack: SnackbarHostState,
) {
    dialogOpen.value = false
    // ToggleUserBlock supplies the coroutine body itself. unblock picks the direction, so passing
    // the blocked value read when the dialog was drawn makes the action the opposite of the shown
    // state.
    scope.launch(block = ToggleUserBlock(user, unblock, container, context, nav, snack))
}

/** 提交举报：提交中时忽略重复点击，清掉上次的错误后发出请求。 */
internal fun submitReport(
    scope: CoroutineScope,
    reportSubmitting: MutableState<Boolean>,
    reportError: MutableState<String?>,
    container: AppContainer,
    user: User?,
    snack: SnackbarHostState,
    reportOpen: MutableState<Boolean>,
    reason: String,
    note: String,
) {
    // Returns at once while a submission runs, so repeated taps send one request. The busy flag,
    // the error holder and reportOpen are all handed to the launched body, which receives the
    // chosen reason and note.
    if (reportSubmitting.value) return
    reportSubmitting.value = true
    reportError.value = null
    scope.launch(block = SubmitUserReport(container, user, reason, note, snack, reportOpen, reportError, reportSubmitting))
}

/**
 * Thin read and write wrappers around MutableState.value. A read through one of them inside
 * composition is tracked by the snapshot system just like a direct .value read.
 */
private fun getDetail(state: MutableState<ConversationDetail?>): ConversationDetail? {
    return state.value
}

private fun getLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

private fun getError(state: MutableState<String?>): String? {
    return state.value
}

private fun getDialogOpenA(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenA(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenB(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenB(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenC(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenC(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenD(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenD(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenE(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogOpenE(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenF(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setDialogOpenF(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogOpenG(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setDialogOpenG(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun getDialogInput(state: MutableState<String>): String {
    return state.value
}

private fun getPinned(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPinned(state: MutableState<Boolean>, pinned: Boolean) {
    state.value = pinned
}

private fun getMuted(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMuted(state: MutableState<Boolean>, muted: Boolean) {
    state.value = muted
}

private fun getBlocked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBlocked(state: MutableState<Boolean>, blocked: Boolean) {
    state.value = blocked
}

private fun getTitle(state: MutableState<String>): String {
    return state.value
}

private fun getSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

// Loads the conversation detail, then the other member's blocked flag and remark;
// failures of those two lookups are ignored, any other error is shown to the user.
internal suspend fun loadDirectInfo(
    container: AppContainer,
    conversationId: Long,
    detailState: MutableState<ConversationDetail?>,
    pinnedState: MutableState<Boolean>,
    mutedState: MutableState<Boolean>,
    blockedState: MutableState<Boolean>,
    titleState: MutableState<String>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>
) {
    // An exception from the detail fetch skips every later step. pinned, muted, blocked and title
    // keep their previous values, and only the error and loading holders change.
    try {
        val detail = container.chat.fetchConversationDetail(conversationId)
        setDetail(detailState, detail)
        setPinned(pinnedState, detail.conversation.pinned)
        setMuted(mutedState, detail.conversation.muted)
        // With no signed-in user, the id is 0L, so any member with a nonzero id counts as the
        // peer.
        val currentUserId = container.session.user?.id ?: 0L
        // Same rule as the screen's own lookup: the first member with a different id, else the
        // first member. An empty member list gives null.
        val otherUser = detail.members.firstOrNull { it.id != currentUserId } ?: detail.members.firstOrNull()

        val otherUserId = otherUser?.id
        // With no members, the blocked flag and the title are left as they were.
        if (otherUserId != null) {
            // A failed blocked-list request is read as an empty list, so the flag becomes false
            // instead of failing the whole load.
            setBlocked(blockedState, runCatching { container.social.blockedUsers() }.getOrDefault(emptyList()).any { it.id == otherUserId })

            // A failed friends request, or a peer missing from the list, gives null here and falls
            // through to the conversation title.
            val remark = runCatching { container.social.friends() }
                .getOrNull()
                ?.firstOrNull { it.user.id == otherUserId }
                ?.remark
            // Precedence: any non-null remark wins, even an empty one. Otherwise the conversation
            // title is used only when it is non-blank and differs from the peer's display name;
            // otherwise the result is empty. Example: no remark and a title equal to the display
            // name gives "", and the search title later falls back to the display name.
            setTitle(
                titleState,
                remark
                    ?: detail.conversation.title.takeIf { it.isNotBlank() && it != otherUser.displayName }
                    ?: ""
            )
        }
        // Cleared only after every step succeeds, so a successful retry removes an earlier error
        // view.
        setError(errorState, null)
    } catch (error: Exception) {
        // The exception's own message is shown unchanged. Only a null message uses the generic
        // retry text.
        setError(errorState, error.message ?: "加载失败，请稍后重试")
    } finally {
        // Runs on success and failure alike, so the loading view is always released once this
        // returns or throws.
        setLoading(loadingState, false)
    }
}

private fun setDetail(state: MutableState<ConversationDetail?>, detail: ConversationDetail?) {
    state.value = detail
}

private fun setTitle(state: MutableState<String>, title: String) {
    state.value = title
}

private fun setError(state: MutableState<String?>, error: String?) {
    state.value = error
}

private fun isToggling(state: MutableState<Boolean>): Boolean = state.value

private fun setToggling(state: MutableState<Boolean>, toggling: Boolean) {
    state.value = toggling
}

private fun isPinned(state: MutableState<Boolean>): Boolean = state.value

private fun isMuted(state: MutableState<Boolean>): Boolean = state.value

// Optimistic update: the new value is shown at once and rolled back if the request fails.
internal fun changePinned(scope: CoroutineScope, toggling: MutableState<Boolean>, pinned: MutableState<Boolean>, container: AppContainer, conversationId: Long, snackbar: SnackbarHostState, value: Boolean) {
    // While a request runs, a tap on this switch, or on any switch sharing the same flag, is
    // dropped. The switch then keeps showing the old value, because nothing wrote the new one.
    if (isToggling(toggling)) return
    setToggling(toggling, true)
    // The previous value is captured before the optimistic write, so a failure restores exactly
    // what was shown before the tap.
    val prev = isPinned(pinned)
    setPinned(pinned, value)
    scope.launch {
        // Example: pinned is false and the user turns it on, so true shows at once. If the server
        // call throws, pinned returns to false and the message appears. showSnackbar suspends
        // until the message goes away, so the busy flag stays set during that time and is cleared
        // only in finally.
        try { container.chat.setPinned(conversationId, value) }
        catch (e: Exception) { setPinned(pinned, prev); snackbar.showSnackbar(e.message ?: "操作失败") }
        finally { setToggling(toggling, false) }
    }
}
/**
 * Mirrors changePinned step for step for the mute flag: check the shared busy flag, remember the
 * previous value, write optimistically, and revert with a snackbar on failure.
 */
internal fun changeMuted(scope: CoroutineScope, toggling: MutableState<Boolean>, muted: MutableState<Boolean>, container: AppContainer, conversationId: Long, snackbar: SnackbarHostState, value: Boolean) {
    if (isToggling(toggling)) return
    setToggling(toggling, true)
    val prev = isMuted(muted)
    setMuted(muted, value)
    scope.launch {
        try { container.chat.setMuted(conversationId, value) }
        catch (e: Exception) { setMuted(muted, prev); snackbar.showSnackbar(e.message ?: "操作失败") }
        finally { setToggling(toggling, false) }
    }
}

// Header card of the direct profile screen: a tinted, bordered, clickable box
// with the avatar, the name with VIP badges, the online status and the signature.
@Composable
private fun DirectProfileHeader(user: User, onClick: () -> Unit) {
    // Read inside composition because the getter is @Composable. The border colour checks IsDark,
    // which is a different theme value from the isDark the brush reads.
    val cream = DirectHeaderBrush
    val borderColor = if (IsDark) creamBorder else Color(0xFFFFE4C8)

    // clip comes before background and clickable, so the fill and the press ripple stay inside the
    // rounded corners. The border uses the same 22 dp shape so the outline matches.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(cream)
            .border(0.8.dp, borderColor, RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The inner cardWhite ring is passed to premiumAvatarBorder as its base modifier,
            // along with VIP level, pretty-id flag, shape and width. The avatar uses the same 20
            // dp radius so image and rings line up.
            Avatar(
                user.avatar,
                user.displayName,
                74.dp,
                premiumAvatarBorder(
                    Modifier.border(2.5.dp, cardWhite, RoundedCornerShape(20.dp)),
                    user.activeVipLevel,
                    user.prettyId,
                    RoundedCornerShape(20.dp),
                    2.5.dp,
                    false,
                ),
                cornerRadius = 20.dp,
            )
            Spacer(Modifier.width(13.dp))

            // weight(1f) gives the text column whatever width the avatar and spacer leave. That is
            // what lets the one-line name and signature truncate instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                PremiumName(
                    user.displayName,
                    user.activeVipLevel,
                    user.prettyId,
                    Modifier.fillMaxWidth(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // Badges appear only for a VIP level above zero or a pretty id. With neither, the
                // 4 dp gap is skipped as well.
                if (user.activeVipLevel > 0 || user.prettyId) {
                    Spacer(Modifier.height(4.dp))
                    PremiumBadges(user.activeVipLevel, user.prettyId, orangeId = user.orangeId)
                }
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The dot, the label and the trailing gap render only when online. Offline
                    // users show just the id text.
                    if (user.online) {
                        Box(Modifier.size(6.dp).background(green, CircleShape))
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "在线",
                            color = if (IsDark) Color(0xFF5FD37B) else Color(0xFF2E8B46),
                            fontSize = 10.5.sp,
                        )
                        Spacer(Modifier.width(7.dp))
                    }
                    Text(
                        "橘子号 ${user.orangeId}",
                        color = textSecondary,
                        fontSize = 11.5.sp,
                        maxLines = 1,
                    )
                }
                // A blank signature removes both the text and its spacer, so the header does not
                // grow by an empty line.
                if (user.signature.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        user.signature,
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// Card of settings rows for a private chat.
@Composable
private fun DirectSettingsCard(
    user: User,
    pinned: Boolean,
    muted: Boolean,
    blocked: Boolean,
    onSendMessage: () -> Unit,
    onOpenProfile: () -> Unit,
    onRemark: () -> Unit,
    onSearch: () -> Unit,
    onShareCard: () -> Unit,
    showReport: Boolean = true,
    onReport: () -> Unit,
    onPinChange: (Boolean) -> Unit,
    onMuteChange: (Boolean) -> Unit,
    onDeleteChat: () -> Unit,
    onDelete: () -> Unit,
    onBlock: () -> Unit,
) {
    // Rows are separated by dividers inset 16 dp from the start. Every row is followed by one
    // except the final delete-friend row.
    Surface(shape = RoundedCornerShape(18.dp), color = cardWhite) {
        Column {
            // The pretty-id strip and its divider appear only for users with a pretty id.
            // RoundedCornerShape(50) is a percentage, which gives the label a pill shape.
            if (user.prettyId) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .background(prettySoft, RoundedCornerShape(50))
                            .padding(horizontal = 9.dp, vertical = 4.dp),
                    ) {
                        Text(
                            "靓号 ${user.orangeId}",
                            color = prettyPurple,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    Spacer(Modifier.width(7.dp))
                    Text("专属红色号码与昵称", color = textSecondary, fontSize = 11.sp)
                }
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    thickness = 0.5.dp,
                    color = divider,
                )
            }
            MenuRow(
                "发消息",
                onClick = onSendMessage,
                hint = "返回当前聊天",
                action = { DirectInfoChatIcon() },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            MenuRow(
                "查看资料",
                onClick = onOpenProfile,
                hint = "查看号码、标签与个性签名",
                action = { DirectInfoPersonIcon() },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            MenuRow(
                "添加备注",
                onClick = onRemark,
                hint = "设置后仅自己可见",
                action = { DirectInfoEditIcon() },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            MenuRow(
                "分享好友名片",
                onClick = onShareCard,
                hint = "选择好友，把他的名片发送给对方",
                action = { DirectInfoShareIcon() },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            MenuRow(
                "搜索聊天记录",
                onClick = onSearch,
                hint = "按关键词搜索本会话全部聊天记录",
                action = { DirectInfoSearchIcon() },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            // Switch rows pass the new value straight to the callbacks. Any busy guard and
            // rollback happen inside those callbacks, not here.
            SettingSwitchRow("置顶聊天", pinned, onPinChange)
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            SettingSwitchRow("消息免打扰", muted, onMuteChange)
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            // The report row and its divider are left out together, so hiding the row never leaves
            // two dividers in a row.
            if (showReport) {
                MenuRow(
                    "举报用户",
                    onClick = onReport,
                    hint = "如存在违规行为，提交后由平台审核",
                    action = { DirectInfoReportIcon() },
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    thickness = 0.5.dp,
                    color = divider,
                )
            }
            MenuRow(
                "删除聊天记录",
                onClick = onDeleteChat,
                hint = "清空本机会话与聊天记录",
                action = { DirectInfoDeleteIcon() },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            // Title, hint, danger styling and icon all follow blocked. When the user is already
            // blocked, the row offers unblocking and is not shown as dangerous.
            MenuRow(
                title = if (blocked) "解除黑名单" else "加入黑名单",
                onClick = onBlock,
                hint = if (blocked) "解除后仍需重新添加好友" else "拉黑后解除好友关系",
                danger = !blocked,
                action = { DirectSettingsBlockIcon(blocked) },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = divider,
            )
            MenuRow(
                "删除好友",
                onClick = onDelete,
                danger = true,
                action = { DirectInfoRemoveFriendIcon() },
            )
        }
    }
}

/**
 * Small label whose text and colour follow blocked. The unblocked case uses a fixed colour rather
 * than one from the colour scheme.
 */
@Composable
private fun BlockHintBadge(blocked: Boolean) {
    Text(
        text = if (blocked) "已拉黑" else "加入黑名单",
        style = MaterialTheme.typography.labelSmall,
        color = if (blocked) MaterialTheme.colorScheme.outline else Color(0xFFE11D48),
    )
}

/**
 * border comes before background in the chain, and Modifier.border draws after its content, so the
 * faint outline sits on top of the surface fill. Both use one shape so the edges match.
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
 * Generic navigation row. destructive switches both the icon tint and the title colour to danger,
 * and a null or blank subtitle removes the second line and its spacer.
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

        // The trailing chevron is always drawn, whatever onClick does.
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = textHint)
    }
}

/**
 * Tapping the row sends the negated value, and the Switch sends its own new value, so both paths
 * reach onCheckedChange with the same result. The row holds no state, so checked changes only when
 * the caller updates it.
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

/**
 * Dialog for sending the peer's contact card to chosen friends. State is held here. Rendering and
 * the send action are in ShareFriendCardContent, which receives the holders themselves so it can
 * change the selection and the sharing flag.
 */
@Composable
fun ShareFriendCardDialog(
    container: AppContainer,
    userId: Long,
    onDismiss: () -> Unit,
    onShared: (Int, List<String>) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val friends = remember { mutableStateOf<List<Friend>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // The default of 10 stays in place if the config request fails.
    val maxCount = remember { mutableStateOf(10) }
    // True while a send runs. It locks dismissal here and disables both buttons in the content.
    val sharing = remember { mutableStateOf(false) }
    // Load the share limit first, then the friend list without the user being shared.
    LaunchedEffect(userId) {
        // Example: a configured limit of 0 becomes 1 and 80 becomes 50, while any value from 1 to
        // 50 is kept. The two requests run one after the other, and loading is cleared only after
        // both finish, whether they succeed or fail.
        runCatching { container.wallet.publicConfig() }
            .onSuccess { maxCount.value = it.groupShareMaxCount.coerceIn(1, 50) }
        // The shared user is filtered out, so the person a card describes is never offered as a
        // recipient. A failure leaves the list empty and sets the error text.
        runCatching { container.social.friends() }
            .onSuccess { friends.value = it.filter { item -> item.user.id != userId }; error = null }
            .onFailure { error = it.message ?: "加载好友失败" }
        loading = false
    }
    // The dialog cannot be dismissed while a share is in progress.
    Dialog(
        onDismissRequest = { if (sharing.value) Unit else onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !sharing.value, dismissOnClickOutside = !sharing.value),
    ) {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = cardWhite) {
            ShareFriendCardContent(
                context = context,
                loading = loading,
                error = error,
                friends = friends,
                selected = selected,
                maxCount = maxCount,
                onDismiss = onDismiss,
                scope = scope,
                container = container,
                userId = userId,
                onShared = onShared,
                sharing = sharing,
            )
        }
    }
}

/**
 * 分享好友名片弹窗的内容：标题、好友列表（勾选，最多 maxCount 位）、已选数量、取消与发送按钮。
 */
@Composable
private fun ShareFriendCardContent(
    context: Context,
    loading: Boolean,
    error: String?,
    friends: MutableState<List<Friend>>,
    selected: MutableState<Set<Long>>,
    maxCount: MutableState<Int>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    container: AppContainer,
    userId: Long,
    onShared: (Int, List<String>) -> Unit,
    sharing: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
        Text("分享好友名片", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text("选择好友，把名片发送给对方", color = textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        // Height stays between 120 and 360 dp. The spinner and messages always have room, and a
        // long list scrolls inside the dialog instead of stretching it.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The order is loading, then error, then empty, then list. The error text shows only
            // while the list is empty, and a failed load leaves it empty, so the error is shown in
            // that case.
            when {
                loading -> CircularProgressIndicator(modifier = Modifier.size(28.dp), color = orange, strokeWidth = 2.dp)
                error != null && friends.value.isEmpty() ->
                    Text(error, color = textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                friends.value.isEmpty() -> Text("暂无可分享的好友", color = textSecondary, fontSize = 13.sp)
                else -> LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Items are keyed by the friend's user id. LazyColumn rejects duplicate keys,
                    // so the list must not contain the same user twice.
                    items(friends.value.size, key = { friends.value[it].user.id }) { index ->
                        ShareFriendCardItemContent(friends.value, index, context, selected, maxCount)
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the current selection size against the limit; for example, three picks under
            // the default limit read 3/10.
            Text(
                "已选 ${selected.value.size}/${maxCount.value}",
                color = textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            // Disabled during a send. The tap also goes through onDismissGuard, which receives the
            // sharing flag.
            TextButton(onClick = { onDismissGuard(onDismiss, sharing) }, enabled = !sharing.value) {
                Text("取消", color = textSecondary)
            }
            // Enabled only when at least one friend is selected and no send is running; while
            // sending, the label is replaced by a spinner. The action receives every holder it may
            // touch, including friends, onShared and onDismiss.
            TextButton(
                onClick = ShareFriendCardAction(scope, sharing, selected, container, userId, onShared, onDismiss, context, friends),
                enabled = !sharing.value && selected.value.isNotEmpty(),
            ) {
                if (sharing.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = orange, strokeWidth = 2.dp)
                } else {
                    Text("发送", color = if (selected.value.isNotEmpty()) orange else textSecondary, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
