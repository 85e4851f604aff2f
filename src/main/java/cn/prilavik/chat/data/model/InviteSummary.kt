/*
 * A user's invite code and link, verified and pending counts, and the reward tiers.
 */
package cn.prilavik.chat.data.model

data class InviteSummary(
    val code:             String = "",
    val link:             String = "",
    val verifiedCount:    Int = 0,
    val pendingCount:     Int = 0,
    val totalRewardGranted: Int = 0,
    val rewards:          List<InviteRewardTier> = emptyList()
)
