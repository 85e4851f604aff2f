/*
 * Builds a group's management section from a GroupDetail snapshot. A notice row is shown to
 * everyone. Managers also get a profile-edit link plus switches for all-mute and member
 * visibility, and the owner gets one more switch for join approval. Rows either push a navigation
 * route or pass the new checked value to setAllMuted, setMembersVisible or setJoinApproval. Those
 * calls also receive the shared busy, detail, joinRequests and error states, while each switch's
 * position is read from `data`.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupJoinRequest
import cn.prilavik.chat.data.state.AppState
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import kotlinx.coroutines.CoroutineScope

/**
 * 群管理设置区：群公告 / 编辑群资料 / 全员禁言 /
 * 成员信息可见（管理员）/ 进群验证（仅群主）。每行用 [ManageRow] + [ManageSwitchRow]。
 */
@Composable
internal fun ManageSettingsContent(
    data: GroupDetail,
    nav: Navigator,
    groupId: Long,
    isManager: Boolean,
    scope: CoroutineScope,
    container: AppContainer,
    appState: AppState,
    isOwner: Boolean,
    settingsBusy: MutableState<Boolean>,
    snack: SnackbarHostState,
    detail: MutableState<GroupDetail?>,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
) {
    // This row appears regardless of role, and its subtitle summarises the notice text together
    // with its image count through groupNoticeSummary. The click lambda is remembered on nav and
    // groupId, so recompositions reuse one instance until either value changes.
    ManageRow(
        icon = Icons.Filled.Campaign,
        title = "群公告",
        subtitle = groupNoticeSummary(data.group.notice, data.group.noticeImages.size),
        onClick = remember(nav, groupId) { { nav.push(Route.GroupNotice(groupId)) } },
    )
    // Non-managers see only the notice row above. Editing the profile (like the switches below) is
    // for the owner and admins, the same rule as GroupEditScreen.
    if (isManager) {
    ManageDivider()
    ManageRow(
        icon = Icons.Filled.Edit,
        title = "编辑群资料",
        subtitle = "群头像、群名称、群简介与可被搜索状态",
        onClick = remember(nav, groupId) { { nav.push(Route.GroupEdit(groupId)) } },
    )
        // A divider goes before each row after the first, so the section never ends with a
        // trailing divider.
        ManageDivider()
        // Every switch is disabled while settingsBusy is true. Because settingsBusy.value is read
        // during composition, the rows recompose and re-enable when it turns false. The switch
        // position comes from data.group.allMuted, not from the tap itself.
        ManageSwitchRow(
            label = "全员禁言",
            checked = data.group.allMuted,
            onToggle = remember(scope, container, groupId, appState) {
                { checked: Boolean ->
                    setAllMuted(
                        scope = scope,
                        settingsBusy = settingsBusy,
                        container = container,
                        groupId = groupId,
                        snack = snack,
                        appState = appState,
                        detail = detail,
                        joinRequests = joinRequests,
                        error = error,
                        checked = checked,
                    )
                }
            },
            description = "开启后仅群主和管理员可发言",
            icon = Icons.Filled.MicOff,
            enabled = !settingsBusy.value,
        )
        ManageDivider()
        // This switch is the inverse of the stored flag: checked = !hideMembers. With hideMembers
        // = true the switch shows off and the description says members are hidden. The value
        // handed to setMembersVisible is therefore the wanted visibility, not the hide flag.
        ManageSwitchRow(
            label = "成员信息可见",
            checked = !data.group.hideMembers,
            onToggle = remember(scope, container, groupId, appState) {
                { checked: Boolean ->
                    setMembersVisible(
                        scope = scope,
                        settingsBusy = settingsBusy,
                        container = container,
                        groupId = groupId,
                        snack = snack,
                        appState = appState,
                        detail = detail,
                        joinRequests = joinRequests,
                        error = error,
                        checked = checked,
                    )
                }
            },
            description = if (data.group.hideMembers) "群成员信息对普通成员隐藏" else "所有成员可查看群成员列表",
            icon = Icons.Filled.Visibility,
            enabled = !settingsBusy.value,
        )
        // This check is nested inside the isManager block, so an owner sees this switch only when
        // isManager is also true.
        if (isOwner) {
            ManageDivider()
            // The description follows the current data.group.joinApproval value, not the state the
            // user is toggling toward.
            ManageSwitchRow(
                label = "进群验证",
                checked = data.group.joinApproval,
                onToggle = remember(scope, container, groupId, appState) {
                    { checked: Boolean ->
                        setJoinApproval(
                            scope = scope,
                            settingsBusy = settingsBusy,
                            detail = detail,
                            container = container,
                            groupId = groupId,
                            snack = snack,
                            appState = appState,
                            joinRequests = joinRequests,
                            error = error,
                            checked = checked,
                        )
                    }
                },
                description = if (data.group.joinApproval) "进群需要群主或管理员审核" else "任何人都可以直接加入群聊",
                icon = Icons.Filled.VerifiedUser,
                enabled = !settingsBusy.value,
            )
        }
    }
}
