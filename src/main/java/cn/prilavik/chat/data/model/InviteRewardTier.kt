/*
 * One invite reward tier: the invite count it needs, what it grants, and whether it was granted.
 */
package cn.prilavik.chat.data.model

data class InviteRewardTier(
    val id:          Long = 0,
    val threshold:   Int = 0,      // 有效邀请数要求
    val rewardType:  String = "",
    val vipLevel:    Int = 0,
    val vipDays:     Int = 0,
    val prettyNumber: String = "",
    val enabled:     Boolean = true,
    val granted:     Boolean = false, // 是否已发放
    val progressText: String = ""     // 进度文案
) {
    /**
     * Exact match, so only lowercase "vip" is true and any other rewardType is false.
     */
    val isVip: Boolean get() = rewardType == "vip"
}
