/*
 * Holds two Int counts and an optional RedPacketDto, defaulting to zero or null.
 */
package cn.prilavik.chat.data.api

data class RedPacketClaimData(
    val amount: Int = 0,
    val redPacket: RedPacketDto? = null,
    val coins: Int = 0,
)
