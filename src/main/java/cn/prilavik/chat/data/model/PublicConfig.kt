/*
 * Immutable app-wide configuration values in which every field has a default.
 */
package cn.prilavik.chat.data.model

/**
 * With no arguments, every feature flag is false, both coin amounts are zero, both lists are empty
 * and the group share limit is 10.
 */
data class PublicConfig(
    val appName: String = "橘子聊",
    val version: String = "",
    val downloadUrl: String = "",
    val announcement: String = "",
    val emailVerificationEnabled: Boolean = false,
    val emailVerificationAvailable: Boolean = false,
    val signupBonusCoins: Int = 0,
    val checkinRewardCoins: Int = 0,
    val vipLevels: List<VipLevelInfo> = emptyList(),
    val prettyIds: List<PrettyIdInfo> = emptyList(),
    val membershipLimits: MembershipLimits = MembershipLimits(),
    val groupShareMaxCount: Int = 10,
    val customerServiceEnabled: Boolean = false,
    val walletRechargeEnabled: Boolean = false,
    val walletWithdrawEnabled: Boolean = false,
)
