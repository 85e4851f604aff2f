/*
 * Holds one chat group's settings and status as plain values in the API data layer, nesting
 * upgrade-progress and meeting data in other DTOs; every property has a default, so a GroupDto can
 * be built with no arguments.
 */
package cn.prilavik.chat.data.api

/**
 * Numeric fields default to 0 and text fields to null. searchable and joinApproval default to
 * true, while the other non-null flags default to false. The group-level VIP and pretty-number
 * fields are nullable, unlike their vipLevel and prettyId counterparts. activeMeeting and
 * activeCall share the GroupMeetingDto type.
 */
data class GroupDto(
    val id: Long = 0,
    val name: String? = null,
    val avatar: String? = null,
    val ownerId: Long = 0,
    // 群公告
    val notice: String? = null,
    val noticeImages: List<String>? = null,
    val noticeUpdatedAt: Long = 0,
    // 群描述
    val description: String? = null,
    // 群类型
    val groupType: String? = null,
    val memberLimit: Int = 0,
    val memberCount: Int = 0,
    val createdAt: Long = 0,
    val vipLevel: Int = 0,
    val vipExpireAt: Long = 0,
    val prettyId: String? = null,       // 靓号展示串
    val isPretty: Boolean? = null,      // 是否靓号
    // 群级字段
    val groupVipLevel: Int? = null,
    val groupVipExpireAt: Long? = null,
    val groupPretty: Boolean? = null,
    val groupPrettyId: String? = null,
    // 群号
    val groupNo: String? = null,
    val searchable: Boolean = true,     // 是否出现在搜索结果
    val allMuted: Boolean = false,      // 全员禁言
    val hideMembers: Boolean = false,   // 隐藏群成员
    val banned: Boolean = false,        // 封禁
    val banReason: String? = null,
    val bannedAt: Long = 0,
    // 群主会员到期 / 超员状态
    val ownerVipExpired: Boolean = false,
    val ownerVipLevel: Int = 0,
    val effectiveMemberLimit: Int = 0,  // 群级有效限额
    val memberLimitExceeded: Boolean = false,
    // 群主需续费
    val ownerRenewRequired: Boolean = false,
    // 入群是否需要审核
    val joinApproval: Boolean = true,
    // 群升级进度
    val upgradeInfo: GroupUpgradeInfoDto? = null,
    // 进行中的会议/语音呼叫
    val activeMeeting: GroupMeetingDto? = null,
    val activeCall: GroupMeetingDto? = null,
)
