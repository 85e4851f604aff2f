package cn.prilavik.chat.data.api

/** 邀请奖励档位 */
data class InviteRewardDto(
    val id: Long = 0,
    val threshold: Int = 0,
    val rewardType: String? = null,
    val vipLevel: Int = 0,
    val vipDays: Int = 0,
    val prettyNumber: String? = null,
    val enabled: Boolean = true,
    val granted: Boolean = false,     // 是否已发放
    val progressText: String? = null, // 进度文案
)
