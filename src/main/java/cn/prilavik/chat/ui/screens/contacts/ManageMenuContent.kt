/*
 * Builds the group management menu as a Compose lambda and picks its rows from the isManager and
 * isOwner flags the caller passes in. Two of the rows push a navigation route keyed by groupId.
 * The ownership-transfer row only sets transferOpenState to true and leaves the caller to react to
 * that state.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

/** Manage-menu rows — member management, the blacklist for managers, and ownership transfer for the owner. */
internal class ManageMenuContent(
    private val memberCount: Int,
    private val nav: Navigator,
    private val groupId: Long,
    private val isManager: Boolean,
    private val isOwner: Boolean,
    private val transferOpenState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // This row has no flag check, so it is always shown; its subtitle uses memberCount as
        // given, so 12 yields a subtitle counting 12 members.
        ManageRow(
            icon = Icons.Filled.ManageAccounts,
            title = "成员管理",
            subtitle = "共 $memberCount 位成员，可禁言、移出或设管理员",
            onClick = { nav.push(Route.MemberManage(groupId)) },
        )
        // The two flags are checked independently: an owner with isManager false sees no blacklist
        // row, and both flags true give three rows with two dividers.
        if (isManager) {
            ManageDivider()
            ManageRow(
                icon = Icons.Filled.Block,
                title = "黑名单管理",
                subtitle = "查看被拉黑并移出的成员，可移出黑名单",
                onClick = { nav.push(Route.GroupBlacklist(groupId)) },
            )
        }
        if (isOwner) {
            // Each optional row puts its own divider first, so the menu never starts with a
            // divider.
            ManageDivider()
            ManageRow(
                icon = Icons.Filled.SwapHoriz,
                title = "转让群主",
                subtitle = "选择一位群成员成为新群主",
                onClick = { transferOpenState.value = true },
            )
        }
    }
}
