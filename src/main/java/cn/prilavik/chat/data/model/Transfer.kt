/*
 * Holds one coin transfer between two users. Every field defaults to zero or an empty string, and
 * status defaults to PENDING. There are two pairs of party ids, sender/receiver and
 * fromUserId/toUserId, and the derived getters pick one id for each side.
 */
package cn.prilavik.chat.data.model

// 转账
data class Transfer(
    val id: Long = 0,
    val amount: Int = 0,
    val note: String = "",
    val status: TransferStatus = TransferStatus.PENDING,
    val fromUserId: Long = 0,
    val toUserId: Long = 0,
    val toName: String = "",
    val senderId: Long = 0,
    val senderName: String = "",
    val senderAvatar: String = "",
    val receiverId: Long = 0,
    val receiverName: String = "",
    val receiverAvatar: String = "",
    val conversationId: Long = 0,
    val expiresAt: Long = 0,
    val acceptedAt: Long = 0,
    val refundedAt: Long = 0,
    val createdAt: Long = 0
) {
    /**
     * Reads only status, so a past expiresAt still leaves this true.
     */
    val isPending: Boolean get() = status == TransferStatus.PENDING

    // senderId / receiverId 非正时回退到 fromUserId / toUserId
    val fromId: Long get() = if (senderId > 0) senderId else fromUserId
    val toId: Long get() = if (receiverId > 0) receiverId else toUserId
}
