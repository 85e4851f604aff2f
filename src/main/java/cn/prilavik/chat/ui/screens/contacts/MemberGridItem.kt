/*
 * Cells of the member grid, as one sealed type: members plus invite and remove action slots.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.GroupMember

/** 成员网格 item(含邀请/移除操作位) */
internal sealed interface MemberGridItem {
    data object Invite : MemberGridItem

    data class Member(val member: GroupMember) : MemberGridItem

    data object Remove : MemberGridItem
}
