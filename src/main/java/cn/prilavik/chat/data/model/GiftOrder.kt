/*
 * Records one gift order for a receiver; status defaults to "delivered" and giftType to VIP.
 */
package cn.prilavik.chat.data.model

data class GiftOrder(
    val id: Long = 0,
    val giftType: GiftType = GiftType.VIP,
    val giftName: String = "",
    val giftValue: String = "",
    val receiverId: Long = 0L,
    val receiverName: String = "",
    val status: String = "delivered"
)
