/*
 * Describes one transfer: amount, note, status, the ids, names and avatars of both sides, its
 * conversation and timestamps.
 */
package cn.prilavik.chat.data.api

/**
 * Every field has a default, so omitted values become zero or null; only acceptedAt and refundedAt
 * are nullable timestamps.
 */
data class TransferDto(
    val id: Long = 0,
    val amount: Int = 0,
    val note: String? = null,
    val status: String? = null,
    val fromUserId: Long = 0,
    val toUserId: Long = 0,
    val toName: String? = null,
    val senderId: Long = 0,
    val senderName: String? = null,
    val senderAvatar: String? = null,
    val receiverId: Long = 0,
    val receiverName: String? = null,
    val receiverAvatar: String? = null,
    val conversationId: Long = 0,
    val expiresAt: Long = 0,
    val acceptedAt: Long? = null,
    val refundedAt: Long? = null,
    val createdAt: Long = 0,
)
