/*
 * Describes one group found by search, with the caller's membership and pending-request state, ban
 * details and member-limit flags; every field has a default.
 */
package cn.prilavik.chat.data.model

data class GroupSearchInfo(
    val id: Long = 0,
    val name: String = "",
    val prettyId: String = "",
    val memberCount: Int = 0,
        val isMember: Boolean = false,
        val requestPending: Boolean = false,
    val searchable: Boolean = true,
    val banned: Boolean = false,
        val banReason: String = "",
    val ownerVipExpired: Boolean = false,
    val effectiveMemberLimit: Int = 0,
    val memberLimitExceeded: Boolean = false,
    val joinApproval: Boolean = true,
) {
    /**
     * Returns effectiveMemberLimit unchanged, so it shows 0 when no limit was supplied.
     */
    val displayMemberLimit: Int get() = effectiveMemberLimit
}
