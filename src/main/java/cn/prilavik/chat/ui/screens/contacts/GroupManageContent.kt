/*
 * Builds the scrolling group-management screen as a vertical stack of cards, each drawn by a
 * helper composable. The caller owns all the MutableState holders and passes them down, so helpers
 * write to them and this function reacts on recomposition. For example, the join-request card is
 * shown only while joinRequestsState holds a non-empty list. The helpers need the coroutine scope,
 * container and snackbar for their own work. The bottom button only sets a confirmation flag;
 * nothing is disbanded or left here.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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

/** 渲染群管理内容区（入群请求 / 成员设置 / 群资料 / 聊天设置 / 解散退群入口）。 */
@Composable
fun BoxScope.GroupManageContent(
    groupId: Long,
    isManager: Boolean,
    isOwner: Boolean,
    membersLocked: Boolean,
    memberCount: Int,
    detail: GroupDetail,
    conversation: Conversation?,
    appState: AppState,
    navigator: Navigator,
    container: AppContainer,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    joinRequestsState: MutableState<List<GroupJoinRequest>>,
    handlingRequestState: MutableState<Long?>,
    detailState: MutableState<GroupDetail?>,
    errorState: MutableState<String?>,
    settingsBusyState: MutableState<Boolean>,
    transferOpenState: MutableState<Boolean>,
    deleteChatConfirmState: MutableState<Boolean>,
    disbandConfirmState: MutableState<Boolean>,
    leaveConfirmState: MutableState<Boolean>,
    onUpgrade: () -> Unit = {},
) {
    // The padding comes after verticalScroll, so the horizontal inset is applied to the scrolled
    // content and moves with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(12.dp))

        // 有待处理的入群请求时置顶显示
        if (joinRequestsState.value.isNotEmpty()) {
            ManageCard {
                // This helper returns a composable function, and the trailing () calls it inside
                // the card; without the call the card would render empty.
                JoinRequestListContent(
                    joinRequestsState, scope, container, groupId, appState,
                    handlingRequestState, snack, detailState, errorState
                )()
            }
            Spacer(Modifier.height(12.dp))
        }

        // When members are locked the whole menu card is skipped, so its navigation and the
        // transferOpenState flag it receives cannot be reached from this screen.
        if (!membersLocked) {
            ManageCard {
                ManageMenuContent(memberCount, navigator, groupId, isManager, isOwner, transferOpenState)()
            }
        }

        ManageSectionTitle("群资料")
        ManageCard {
            // This helper also gets joinRequestsState, so it can change the list that decides
            // whether the top join-request card is shown.
            ManageSettingsContent(
                detail, navigator, groupId, isManager, scope, container, appState, isOwner,
                settingsBusyState, snack, detailState, joinRequestsState, errorState
            )
        }
        // 升级群聊只对群主显示，且要有服务端给的升级信息。
        if (isOwner && detail.group.upgradeInfo != null) {
            Spacer(Modifier.height(12.dp))
            // Only the owner sees this row, and only when upgradeInfo is not null. onUpgrade
            // defaults to a no-op, so a caller that passes nothing gets a row that does nothing.
            ManageCard { GroupUpgradeRow(detail, onUpgrade) }
        }

        Spacer(Modifier.height(18.dp))
        ManageSectionTitle("聊天设置")
        ManageCard {
            ChatSettingsContent(
                conversation, scope, container, appState, navigator, groupId,
                snack, detailState, deleteChatConfirmState
            )
        }

        Spacer(Modifier.height(18.dp))
        // 群主可解散群聊，其他成员只能退出
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CardWhite)
                .clickable { if (isOwner) disbandConfirmState.value = true else leaveConfirmState.value = true }
                .padding(vertical = 16.dp), contentAlignment = Alignment.Center
        ) {
            // The label and the click handler both branch on isOwner. Text "解散群聊" always pairs
            // with disbandConfirmState, and "退出群聊" with leaveConfirmState.
            Text(if (isOwner) "解散群聊" else "退出群聊", fontSize = 15.sp, color = Danger)
        }

        Spacer(Modifier.height(26.dp))
    }
}
