/*
 * Describes one user's profile, coins, VIP level and expiry, email and payment state, online flag,
 * friend settings, group nickname and ban details. Every field has a default, so absent values
 * read as 0, false or null.
 */
package cn.prilavik.chat.data.api

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class or its fields.
 */
@Keep
data class UserDto(
    val id: Long = 0,
    val account: String? = null,
    val orangeId: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val signature: String? = null,
    val gender: Int = 0,
    val region: String? = null,
    val createdAt: Long = 0,
    val isFriend: Boolean = false,
    val requestPending: Boolean = false,
    val coins: Int = 0,
    val vipLevel: Int = 0,
    val vipExpireAt: Long = 0,
    val prettyId: Boolean = false,
    val email: String? = null,
    val emailVerified: Boolean = false,
    val hasPaymentPassword: Boolean = false,
    val online: Boolean = false,
    val momentCover: String? = null,
    val friendAddMode: String? = null,
    val friendQuestion: String? = null,
    val friendRequestsBlocked: Boolean = false,
    // Display name of this member within a group.
    val groupNickname: String? = null,
    // Account status.
    val status: String? = null,
    val banReason: String? = null,
    val bannedAt: Long = 0
)
