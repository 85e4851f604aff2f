/*
 * Builds the scrollable body of a group info screen as one lazy list: a header, the member list,
 * the settings block, a manage entry shown only to non-managers, a leave-or-disband action and a
 * footer. The class holds values and MutableState holders passed in by its caller and hands them
 * on to each item helper. Because those holders are shared, a change made inside one item, such as
 * the group detail, join requests, edit flags or error text, is seen by the other items and by the
 * caller. The bottom action only sets a confirmation flag and leaves acting on it to whoever reads
 * that state.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.theme.CardWhite
import cn.prilavik.chat.ui.theme.Danger

import kotlinx.coroutines.CoroutineScope

/**
 * The role flags and groupData are plain values fixed for this instance, while the MutableState
 * fields are shared holders whose writes trigger recomposition wherever they are read.
 */
internal class GroupInfoScreenPullRefreshContent(
    private val groupData: GroupDetail,
    private val ownerNow: Boolean,
    private val managerNow: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val navigator: Navigator,
    private val groupId: Long,
    private val meId: Long,
    private val conversation: Conversation?,
    private val container: AppContainer,
    private val appState: AppState,
    private val detailState: MutableState<GroupDetail?>,
    private val snackbarHostState: SnackbarHostState,
    private val joinRequestsState: MutableState<List<GroupJoinRequest>>,
    private val editNameState: MutableState<Boolean>,
    private val editNoticeState: MutableState<Boolean>,
    private val settingsBusyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val viewNoticeState: MutableState<Boolean>,
    private val deleteChatConfirmState: MutableState<Boolean>,
    private val disbandConfirmState: MutableState<Boolean>,
    private val leaveConfirmState: MutableState<Boolean>,
) {
    /**
     * Declared as a BoxScope extension, so it can only be called inside a Box, and the list fills
     * that box.
     */
    @Composable
    fun BoxScope.Content() {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Stable string keys let the lazy list keep each item's remembered state when the
                // optional manage entry appears or disappears and shifts the later items'
                // positions.
                item(key = "group-header") {
                    with(GroupHeaderItem(
                        groupData = groupData,
                        ownerNow = ownerNow,
                        managerNow = managerNow,
                        context = context,
                        scope = scope,
                        nav = navigator,
                        groupId = groupId,
                        detail = detailState,
                        snack = snackbarHostState,
                    )) { invoke() }
                }
                item(key = "group-members") {
                    with(MembersItem(
                        groupData = groupData,
                        managerNow = managerNow,
                        meId = meId,
                        scope = scope,
                        nav = navigator,
                        groupId = groupId,
                        snack = snackbarHostState,
                    )) { invoke() }
                }
                item(key = "group-settings") {
                    // Settings gets the largest share of the shared state, including the
                    // delete-chat confirmation flag, but not the leave or disband flags, which
                    // only the bottom action sets.
                    GroupSettingsItem(
                        groupData = groupData,
                        ownerNow = ownerNow,
                        managerNow = managerNow,
                        conversation = conversation,
                        scope = scope,
                        container = container,
                        groupId = groupId,
                        appState = appState,
                        nav = navigator,
                        joinRequests = joinRequestsState,
                        editName = editNameState,
                        editNotice = editNoticeState,
                        settingsBusy = settingsBusyState,
                        snack = snackbarHostState,
                        detail = detailState,
                        error = errorState,
                        viewNotice = viewNoticeState,
                        deleteChatConfirm = deleteChatConfirmState,
                    )(this)
                }
                // The condition reads only managerNow, so any viewer whose managerNow is false
                // sees the entry and any viewer whose managerNow is true does not, whatever
                // ownerNow is.
                if (!managerNow) {
                    item(key = "group-manage-entry") {
                        GroupManageItem(
                            nav = navigator,
                            groupId = groupId,
                        )(this)
                    }
                }
                // The owner disbands the group; everyone else leaves it.
                item(key = "group-bottom-action") {
                    // Modifier order matters here: the first padding sits outside the clip and
                    // gives a 14dp side margin, and the 16dp padding after clickable sits inside,
                    // so the whole rounded card is tappable.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(CardWhite)
                            .clickable { if (ownerNow) disbandConfirmState.value = true else leaveConfirmState.value = true }
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label is chosen by the same ownerNow test as the click, so the text
                        // always matches the flag that gets set.
                        Text(if (ownerNow) "解散群聊" else "退出群聊", color = Danger, fontSize = 15.sp)
                    }
                }
                // This item has no key, so the lazy list identifies it by its position.
                item { GroupInfoFooter() }
            }
    }
}
