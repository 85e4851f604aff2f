/*
 * Bundles the detail fields of a group; each defaults to null except membersHidden, which defaults
 * to false.
 */
package cn.prilavik.chat.data.api

data class GroupDetailData(
    val group: GroupDto? = null,
    val members: List<GroupMemberDto>? = null,
    val myRole: String? = null,
    val upgradeInfo: GroupUpgradeInfoDto? = null,
    val membersHidden: Boolean = false,
    val memberStats: MemberStatsDto? = null
)
