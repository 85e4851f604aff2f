/*
 * Outcome of a claim: the amount received, the packet if one is returned (null by default), and a
 * coins value.
 */
package cn.prilavik.chat.data.model

data class RedPacketClaimResult(
    val amount: Int = 0,
    val redPacket: RedPacket? = null,
    val coins: Int = 0
)
