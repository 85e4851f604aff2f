/*
 * Request fields are all required, except prettyId and vipLevel, which default null.
 */
package cn.prilavik.chat.data.api

data class GiftSendReq(
    val receiverId: Long,
    val giftType: String,
    val prettyId: Long? = null,
    val vipLevel: Int? = null,
    val paymentPassword: String,
    val clientId: String,
)
