/*
 * Holds one group's record with defaults for every field and derives display values from it: a
 * type label, a VIP level that drops to zero once expired, a shown group number, and a member cap
 * that prefers the effective limit.
 */
package cn.prilavik.chat.data.model

data class Group(
    val id: Long = 0L,
    val name: String = "",
    val avatar: String = "",
    val ownerId: Long = 0L,
    val notice: String = "",
    val noticeImages: List<String> = emptyList(),
    val noticeUpdatedAt: Long = 0L,
    val description: String = "",
    val groupType: String = "normal",
    val memberLimit: Int = 0,
    val memberCount: Int = 0,
    val createdAt: Long = 0L,
    val groupVipLevel: Int = 0,
    val groupVipExpireAt: Long = 0L,
    val groupPretty: Boolean = false,
    val groupPrettyId: String = "",
    val groupNo: String = "",
    val searchable: Boolean = true,
    val allMuted: Boolean = false,
    val joinApproval: Boolean = true,
    val upgradeInfo: GroupUpgradeInfo? = null,
    val hideMembers: Boolean = false,
    val banned: Boolean = false,
    val banReason: String = "",
    val bannedAt: Long = 0L,
    val ownerVipExpired: Boolean = false,
    val ownerVipLevel: Int = 0,
    val effectiveMemberLimit: Int = 0,
    val memberLimitExceeded: Boolean = false,
    val ownerRenewRequired: Boolean = false
) {
    val prettyId: String
        get() = groupPrettyId

    /**
     * Any type other than "super" or "supreme", including unknown ones, gets the normal label.
     */
    val groupTypeLabel: String
        get() = when (groupType) {
            "super" -> "超级群"
            "supreme" -> "至尊群"
            else -> "普通群"
        }

    /**
     * A level of zero or less counts as none, and an expiry of zero means it never expires; level
     * 12 with a future expiry gives 9, while level 3 already expired gives 0.
     */
    val groupActiveVipLevel: Int
        get() = if (groupVipLevel <= 0 || groupVipExpireAt > 0 && groupVipExpireAt <= System.currentTimeMillis()) 0 else groupVipLevel.coerceIn(0, 9)

    val groupVipBadge: String
        get() = if (groupActiveVipLevel > 0) "V$groupActiveVipLevel" else ""

    val groupHasPretty: Boolean
        get() = groupPretty || groupPrettyId.isNotBlank()

    /**
     * Falls back from pretty ID to group number to id, so both blank with id 42 gives "42".
     */
    val displayGroupNo: String
        get() = groupPrettyId.ifBlank { groupNo.ifBlank { id.toString() } }

    val displayMemberLimit: Int
        get() = if (effectiveMemberLimit > 0) effectiveMemberLimit else memberLimit

    /**
     * True when the server flag is set or the count passes the shown cap; a cap of zero skips the
     * count check.
     */
    val vipLimitExceeded: Boolean
        get() = memberLimitExceeded || (displayMemberLimit > 0 && memberCount > displayMemberLimit)
}
