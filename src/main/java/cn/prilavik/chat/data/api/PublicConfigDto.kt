/*
 * Holds the public app settings: optional text fields, on/off feature flags, coin amounts, VIP
 * level and pretty ID lists, and membershipLimits kept as raw Gson JSON rather than a typed class.
 */
package cn.prilavik.chat.data.api

import com.google.gson.JsonElement

/**
 * If a value is not set, the flags are false, the coin amounts are zero and groupShareMaxCount is
 * 10.
 */
data class PublicConfigDto(
    val appName: String? = null,
    val version: String? = null,
    val downloadUrl: String? = null,
    val announcement: String? = null,
    val emailVerificationEnabled: Boolean = false,
    val emailVerificationAvailable: Boolean = false,
    val signupBonusCoins: Int = 0,
    val checkinRewardCoins: Int = 0,
    val vipLevels: List<VipLevelDto>? = null,
    val prettyIds: List<PrettyIdDto>? = null,
    val membershipLimits: JsonElement? = null,
    val groupShareMaxCount: Int = 10,
    val customerServiceEnabled: Boolean = false,
    val walletRechargeEnabled: Boolean = false,
    val walletWithdrawEnabled: Boolean = false,
)
