/*
 * Builds the group settings card for a group profile list from the group detail, the current
 * user's owner and manager flags, and the optional conversation. Simple taps flip MutableState
 * flags owned by the hosting screen, such as editName, editNotice, viewNotice and
 * deleteChatConfirm, so that screen decides what to show next. The all-muted, member-visibility,
 * pin and mute toggles are passed to helper functions along with the scope, container, snackbar
 * and state holders. The callbacks are wrapped in remember, with some keyed on values they
 * capture, so the card gets stable lambdas across recompositions. settingsBusy feeds the card's
 * busy flag and is also handed to the helpers.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 群资料页列表中的群设置卡片项
internal class GroupSettingsItem(
    private val groupData: GroupDetail,
    private val ownerNow: Boolean,
    private val managerNow: Boolean,
    private val conversation: Conversation?,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val groupId: Long,
    private val appState: AppState,
    private val nav: Navigator,
    private val joinRequests: MutableState<List<GroupJoinRequest>>,
    private val editName: MutableState<Boolean>,
    private val editNotice: MutableState<Boolean>,
    private val settingsBusy: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val detail: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
    private val viewNotice: MutableState<Boolean>,
    private val deleteChatConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Pinned and muted are compared with true, so they read false when there is no
        // conversation. The pending join count is simply the size of the current joinRequests
        // list, so an empty list shows zero.
        GroupSettingsCard(
        group = groupData,
        ownerNow = ownerNow,
        managerNow = managerNow,
        pinned = conversation?.pinned == true,
        muted = conversation?.muted == true,
        hasConversation = conversation != null,
        pendingJoinCount = joinRequests.value.size,
        allMuted = groupData.group.allMuted,
        onEditName = remember {
            {
                // This only raises the flag; whatever observes editName reacts to it.
                editName.value = true
            }
        },
        onEditNotice = remember {
            {
                editNotice.value = true
            }
        },
        onSetAllMuted = remember(scope, container, groupId, appState) {
            { muted -> setAllMuted(scope, settingsBusy, container, groupId, snack, appState, detail, joinRequests, error, muted) }
        },
        membersVisible = !groupData.group.hideMembers,
        onSetMembersVisible = remember(scope, container, groupId, appState) {
            { visible -> setMembersVisible(scope, settingsBusy, container, groupId, snack, appState, detail, joinRequests, error, visible) }
        },
        onViewNotice = remember {
            {
                viewNotice.value = true
            }
        },
        onManage = remember(nav, groupId) {
            {
                nav.push(Route.GroupManage(groupId))
            }
        },
        onOpenChat = remember(conversation, nav, groupId, groupData, scope) {
            {
                val conv = conversation
                // A conversation only counts as ready when it has a positive id. If it is null,
                // has a null id, or has an id of 0, the code falls through to the waiting snackbar
                // instead of navigating.
                if (conv?.id != null && conv.id > 0) {
                    nav.push(Route.ChatSearch(conv.id, groupId, groupData.group.name))
                } else {
                    // showSnackbar suspends, so it is launched in scope rather than called
                    // directly from the click lambda.
                    scope.launch { snack.showSnackbar("会话加载中，请稍候") }
                }
            }
        },
        onSetPinned = remember(conversation, scope, container) {
            { pinned ->
                conversation?.let { setPinned(scope, container, snack, it.id, pinned) }
            }
        },
        onSetMuted = remember(conversation, scope, container) {
            { muted ->
                conversation?.let { setMuted(scope, container, snack, it.id, muted) }
            }
        },
        onDeleteChat = remember(conversation) {
            {
                if (conversation != null) {
                    // Deletion is not done here; this only sets the confirmation flag, and a tap
                    // does nothing while there is no conversation.
                    deleteChatConfirm.value = true
                }
            }
        },
        busy = settingsBusy.value
        )
    }
}
