/*
 * Bundles a group with its members, the caller's role, and optional member stats, meeting and
 * voice call.
 */
package cn.prilavik.chat.data.model

data class GroupDetail(
    val group: Group,
    val members: List<GroupMember>,
    val myRole: String,
    val membersHidden: Boolean = false,
    val memberStats: GroupMemberStats? = null,
    val activeMeeting: ActiveMeeting? = null, // 进行中的会议室（无则 null）
    val activeCall: ActiveMeeting? = null,       // 进行中的群语音（无则 null）
) {
    /**
     * Only the exact, case-sensitive strings owner or admin count as manager.
     */
    val isManager: Boolean get() = myRole == "owner" || myRole == "admin"
}
