/*
 * Renders the member-statistics item of a group profile, working out the upper member count and
 * whether members are hidden, then passing these with a manage callback to MemberStatsCard.
 */
package cn.prilavik.chat.ui.screens.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.prilavik.chat.data.model.GroupDetail
import cn.prilavik.chat.data.model.GroupMemberStats
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

internal class MemberStatsItem(
    private val data: GroupDetail,
    private val isManager: Boolean,
    private val nav: Navigator,
    private val groupId: Long,
) {
    @Composable
    fun LazyItemScope.Content() {
        val memberStats = data.memberStats
        // Takes the larger of the stored count and the loaded list, e.g. memberCount 40 with 42
        // loaded members gives 42.
        val max = maxOf(data.group.memberCount, data.members.size)
        // Managers always see the member list; others only when it isn't hidden
        val membersHidden = !isManager && (data.membersHidden || data.group.hideMembers)
        val onManage = remember(nav, groupId) { { nav.push(Route.MemberManage(groupId)) } }
        MemberStatsCard(memberStats, max, membersHidden, onManage)
    }

}
