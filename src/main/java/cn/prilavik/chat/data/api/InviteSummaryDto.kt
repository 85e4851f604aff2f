package cn.prilavik.chat.data.api

/** 邀请中心汇总 */
data class InviteSummaryDto(
    val code: String? = null,
    val link: String? = null,
    val verifiedCount: Int = 0,
    val pendingCount: Int = 0,
    val totalRewardGranted: Int = 0,
    val rewards: List<InviteRewardDto>? = null,
)
