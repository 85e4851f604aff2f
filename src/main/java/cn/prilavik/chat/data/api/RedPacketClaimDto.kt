/*
 * Holds one claim record for a red packet; every field has a default.
 */
package cn.prilavik.chat.data.api

data class RedPacketClaimDto(
    val userId: Long = 0, val nickname: String? = null, val avatar: String? = null,
    val amount: Int = 0, val vipLevel: Int = 0, val prettyId: Boolean = false,
    val orangeId: String? = null, val createdAt: Long = 0
)
