package cn.prilavik.chat.data.api

/** 群搜索结果条目。 */
data class GroupSearchItemDto(
    val id: Long = 0L,
    val name: String? = null,
    val prettyId: String? = null,
    val memberCount: Int = 0,
    val isMember: Boolean = false,
    val requestPending: Boolean = false,
    val searchable: Boolean = true,
    val hideMembers: Boolean = false,
    val banned: Boolean = false,
    val banReason: String? = null,
    val ownerVipExpired: Boolean = false,
    val effectiveMemberLimit: Int = 0,
    val memberLimitExceeded: Boolean = false,
    val joinApproval: Boolean = true
)
