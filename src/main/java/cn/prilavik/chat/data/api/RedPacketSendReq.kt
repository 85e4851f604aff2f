/*
 * Request body for sending a red packet; targetUserId and greeting default to null, while
 * paymentPassword and clientId are required.
 */
package cn.prilavik.chat.data.api

data class RedPacketSendReq(
    val kind: String,
    val amount: Int,
    val count: Int,
    val targetUserId: Long? = null,
    val greeting: String? = null,
    val paymentPassword: String,
    val clientId: String
)
