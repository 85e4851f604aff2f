/*
 * Holds one red packet's state: kind, total and remaining coins and shares, sender details, every
 * claim made so far, and whether the viewer has claimed it and for how much.
 */
package cn.prilavik.chat.data.model

data class RedPacket(
    val id: Long = 0,
    val kind: RedPacketKind = RedPacketKind.LUCKY,
    val amount: Int = 0,
    val count: Int = 0,
    val remainingCoins: Int = 0,
    val remainingCount: Int = 0,
    val greeting: String = "",
    val status: String = "active",
    val amountHidden: Boolean = false,
    val senderId: Long = 0,
    val senderName: String = "",
    val senderAvatar: String = "",
    val senderVipLevel: Int = 0,
    val senderPretty: Boolean = false,
    val senderOrangeId: String = "",
    val targetUserId: Long = 0,
    val expiresAt: Long = 0,
    val claims: List<RedPacketClaim> = emptyList(),
    val claimed: Boolean = false,
    val claimAmount: Int = 0
) {
    /**
     * Picks a display label by kind; the when lists every kind, so it needs no else branch.
     */
    val kindLabel: String
        get() = when (kind) {
            RedPacketKind.EXCLUSIVE -> "专属红包"
            RedPacketKind.AVERAGE -> "平均红包"
            RedPacketKind.LUCKY -> "拼手气红包"
        }

    /**
     * Status checks compare exact strings, so any other status value makes all three false.
     */
    fun isActive(): Boolean = status == "active"
    fun isFinished(): Boolean = status == "finished"
    fun isExpired(): Boolean = status == "expired"
}
