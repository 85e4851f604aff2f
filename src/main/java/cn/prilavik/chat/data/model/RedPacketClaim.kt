/*
 * One user's claim on a red packet: the amount taken, when, and the claimer's display details.
 */
package cn.prilavik.chat.data.model

data class RedPacketClaim(
    val userId: Long = 0,
    val nickname: String = "",
    val avatar: String = "",
    val amount: Int = 0,
    val vipLevel: Int = 0,
    val pretty: Boolean = false,
    val orangeId: String = "",
    val createdAt: Long = 0
)
