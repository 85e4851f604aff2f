/*
 * Describes one red packet: its sender, target, conversation, totals and what remains, with
 * optional claim records.
 */
package cn.prilavik.chat.data.api

/**
 * Every field has a default, so claims stays null unless supplied.
 */
data class RedPacketDto(
    val id: Long = 0, val kind: String? = null, val amount: Int = 0, val count: Int = 0,
    val remainingCoins: Int = 0, val remainingCount: Int = 0, val greeting: String? = null,
    val status: String? = null, val amountHidden: Boolean = false,
    val senderId: Long = 0, val senderName: String? = null, val senderAvatar: String? = null,
    val senderVipLevel: Int = 0, val senderPretty: Boolean = false, val senderOrangeId: String? = null,
    val targetUserId: Long = 0, val conversationId: Long = 0,
    val expiresAt: Long = 0, val createdAt: Long = 0,
    val claims: List<RedPacketClaimDto>? = null
)
