/*
 * Holds a user's profile, relationship and account state, and derives display values from it: a
 * name with fallbacks, an initial, gender text, and a VIP level that counts only while it has not
 * expired.
 */
package cn.prilavik.chat.data.model

data class User(
    val id: Long = 0,
    val account: String = "",
    val orangeId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val signature: String = "",
    val gender: Int = 0,
    val region: String = "",
    val createdAt: Long = 0,
    val isFriend: Boolean = false,
    val requestPending: Boolean = false,
    val coins: Int = 0,
    val vipLevel: Int = 0,
    val vipExpireAt: Long = 0,
    val prettyId: Boolean = false,
    val email: String = "",
    val emailVerified: Boolean = false,
    val hasPaymentPassword: Boolean = false,
    val online: Boolean = false,
    val momentCover: String = "",
    val status: String = "",
    val banReason: String = "",
    val bannedAt: Long = 0,
) {
    val isBanned: Boolean get() = status == "banned"
    val displayName: String get() = nickname.ifBlank { orangeId.ifBlank { "橘子用户" } }
    val initial: String get() = displayName.trim().firstOrNull()?.toString() ?: "橘"
    val genderText: String get() = when (gender) { 1 -> "男"; 2 -> "女"; else -> "" }
    /**
     * The level counts only if it is positive and its expiry is zero or negative (no expiry) or
     * later than now in epoch milliseconds. For example, vipLevel 12 with vipExpireAt 0 yields 9
     * after clamping, while a past expiry yields 0.
     */
    val activeVipLevel: Int
        get() = if (vipLevel > 0 && (vipExpireAt <= 0 || vipExpireAt > System.currentTimeMillis())) vipLevel.coerceIn(0, 9) else 0
    val vipBadge: String get() = if (activeVipLevel > 0) "V$activeVipLevel" else ""
}
