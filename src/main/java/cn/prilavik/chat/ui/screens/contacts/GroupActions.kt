package cn.prilavik.chat.ui.screens.contacts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 群信息页 / 群管理页共用的群操作：加载详情、联系客服、复制群号、会话置顶 / 免打扰、群设置开关。

/**
 * 加载群详情；我是群主或管理员时再取待处理的入群申请。成功清掉错误。
 * [showErrors] 为 true 时失败写入错误，已有详情时再弹提示；事件触发的静默重载传 false。
 */
internal suspend fun loadGroupInfo(
    container: AppContainer,
    groupId: Long,
    appState: AppState,
    snack: SnackbarHostState,
    detail: MutableState<GroupDetail?>,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
    showErrors: Boolean,
) {
    try {
        val d = container.social.groupDetail(groupId)
        detail.value = d
        error.value = null
        val meId = appState.user.value?.id
        val manager = d.isManager || (meId != null && d.group.ownerId == meId)
        joinRequests.value = if (manager && !d.group.banned) {
            try {
                container.social.groupJoinRequests(groupId).filter { it.status == "pending" }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                joinRequests.value
            }
        } else {
            emptyList()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (showErrors) {
            val msg = e.message ?: "加载失败，请稍后重试"
            error.value = msg
            if (detail.value != null) snack.showSnackbar(msg)
        }
    }
}

/** 加载标记的写入（[GroupInfoScreenLoadAction] 用）。 */
internal fun groupInfoScreenSetLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

/** 重试加载（[GroupInfoScreenLoadClick] 的目标）：带加载标记重新拉取群详情。 */
@Suppress("UNCHECKED_CAST")
internal fun groupInfoScreenLoadClick(
    scope: CoroutineScope,
    loading: MutableState<*>,
    container: AppContainer,
    groupId: Long,
    appState: AppState,
    snack: SnackbarHostState,
    detail: MutableState<*>,
    joinRequests: MutableState<*>,
    error: MutableState<*>,
) {
    scope.launch {
        GroupInfoScreenLoadAction(
            scope,
            loading as MutableState<Boolean>,
            container,
            groupId,
            appState,
            snack,
            detail as MutableState<GroupDetail?>,
            joinRequests as MutableState<List<GroupJoinRequest>>,
            error as MutableState<String?>,
        )
    }
}

/**
 * 联系客服：取客服会话、存到本地后进入聊天。进行中再点会被忽略，失败给提示。
 */
internal fun contactSupport(
    scope: CoroutineScope,
    connecting: MutableState<Boolean>,
    container: AppContainer,
    nav: Navigator,
    snack: SnackbarHostState,
) {
    if (connecting.value) return
    connecting.value = true
    scope.launch {
        try {
            val conversation = container.social.supportConversation()
            container.chat.upsertConversation(conversation)
            nav.push(Route.Chat(conversation.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "客服连接失败，请稍后重试")
        } finally {
            connecting.value = false
        }
    }
}

/** 复制群号（靓号优先）到剪贴板。 */
internal fun copyGroupNo(
    context: Context,
    scope: CoroutineScope,
    detail: MutableState<GroupDetail?>,
    snack: SnackbarHostState,
) {
    val group = detail.value?.group ?: return
    val no = group.displayGroupNo
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("群号", no))
    scope.launch { snack.showSnackbar("已复制群号 $no") }
}

/** 会话置顶 / 取消置顶；本地会话随之更新。 */
internal fun setPinned(
    scope: CoroutineScope,
    container: AppContainer,
    snack: SnackbarHostState,
    conversationId: Long,
    pinned: Boolean,
) {
    scope.launch {
        try {
            container.chat.setPinned(conversationId, pinned)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "设置失败，请稍后重试")
        }
    }
}

/** 会话消息免打扰开关。 */
internal fun setMuted(
    scope: CoroutineScope,
    container: AppContainer,
    snack: SnackbarHostState,
    conversationId: Long,
    muted: Boolean,
) {
    scope.launch {
        try {
            container.chat.setMuted(conversationId, muted)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "设置失败，请稍后重试")
        }
    }
}

/** [PinnedToggle] 的形式：按会话对象置顶。 */
internal fun setPinned(
    conversation: Conversation,
    scope: CoroutineScope,
    container: AppContainer,
    snack: SnackbarHostState,
    appState: AppState,
    checked: Boolean,
) = setPinned(scope, container, snack, conversation.id, checked)

/** [MutedToggle] 的形式：按会话对象免打扰。 */
internal fun setMuted(
    conversation: Conversation,
    scope: CoroutineScope,
    container: AppContainer,
    snack: SnackbarHostState,
    appState: AppState,
    checked: Boolean,
) = setMuted(scope, container, snack, conversation.id, checked)

/**
 * 改一项群设置：设置进行中时忽略，成功后静默重载详情（并刷新会话列表里的群状态），失败提示。
 */
private fun updateGroupSetting(
    scope: CoroutineScope,
    settingsBusy: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    appState: AppState,
    detail: MutableState<GroupDetail?>,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
    doneText: String,
    update: suspend () -> Unit,
) {
    if (settingsBusy.value) return
    settingsBusy.value = true
    scope.launch {
        try {
            update()
            loadGroupInfo(container, groupId, appState, snack, detail, joinRequests, error, false)
            runCatching { appState.refreshConversations() }
            snack.showSnackbar(doneText)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snack.showSnackbar(e.message ?: "设置失败，请稍后重试")
        } finally {
            settingsBusy.value = false
        }
    }
}

/** 全员禁言开关。 */
internal fun setAllMuted(
    scope: CoroutineScope,
    settingsBusy: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    appState: AppState,
    detail: MutableState<GroupDetail?>,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
    checked: Boolean,
) = updateGroupSetting(
    scope, settingsBusy, container, groupId, snack, appState, detail, joinRequests, error,
    if (checked) "已开启全员禁言" else "已关闭全员禁言",
) { container.social.updateGroup(groupId, allMuted = checked) }

/** 成员信息可见开关（可见 = 不隐藏成员）。 */
internal fun setMembersVisible(
    scope: CoroutineScope,
    settingsBusy: MutableState<Boolean>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    appState: AppState,
    detail: MutableState<GroupDetail?>,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
    checked: Boolean,
) = updateGroupSetting(
    scope, settingsBusy, container, groupId, snack, appState, detail, joinRequests, error,
    if (checked) "成员信息已对所有人可见" else "成员信息已对普通成员隐藏",
) { container.social.updateGroup(groupId, hideMembers = !checked) }

/** 进群验证开关。 */
internal fun setJoinApproval(
    scope: CoroutineScope,
    settingsBusy: MutableState<Boolean>,
    detail: MutableState<GroupDetail?>,
    container: AppContainer,
    groupId: Long,
    snack: SnackbarHostState,
    appState: AppState,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
    checked: Boolean,
) = updateGroupSetting(
    scope, settingsBusy, container, groupId, snack, appState, detail, joinRequests, error,
    if (checked) "已开启进群验证" else "已关闭进群验证",
) { container.social.updateGroup(groupId, joinApproval = checked) }
