/*
 * Renders MembersCard as a lazy-list item and supplies four callbacks: open member management,
 * invite members, open a member's profile, and another route to member management. When members
 * are hidden and the viewer is not a manager, tapping the card or a member shows a snackbar
 * instead of navigating.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupMember
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** the members item block */
internal class MembersItem(
    private val groupData: GroupDetail,
    private val managerNow: Boolean,
    private val meId: Long,
    private val scope: CoroutineScope,
    private val nav: Navigator,
    private val groupId: Long,
    private val snack: SnackbarHostState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MembersCard(
            groupData,
            managerNow,
            meId,
            remember(groupData, managerNow, scope, nav, groupId) {
                {
                    // Members count as hidden if either the detail flag or the group's own flag is
                    // set, and managers bypass the check. For example, membersHidden=false,
                    // hideMembers=true, managerNow=false shows the notice, while the same values
                    // with managerNow=true push MemberManage.
                    if ((groupData.membersHidden || groupData.group.hideMembers) && !managerNow) {
                        scope.launch {
                            HiddenMembersNoticeOnClick(snack).invoke()
                        }
                    } else {
                        nav.push(Route.MemberManage(groupId))
                    }
                }
            },
            remember(nav, groupId) { { nav.push(Route.InviteMembers(groupId)) } },
            remember(groupData, managerNow, scope, nav, groupId) {
                { member: GroupMember ->
                    if ((groupData.membersHidden || groupData.group.hideMembers) && !managerNow) {
                        // showSnackbar suspends, so it runs in a coroutine launched on scope
                        // instead of directly inside the click lambda.
                        scope.launch {
                            HiddenMembersNoticeOnMember(snack).invoke()
                        }
                    } else {
                        nav.push(Route.UserProfile(member.user.id, groupId))
                    }
                }
            },
            remember(nav, groupId) { { nav.push(Route.MemberManage(groupId)) } },
        )
    }
}
