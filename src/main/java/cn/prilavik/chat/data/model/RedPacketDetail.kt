/*
 * Holds a red packet with its claim state; by default it is unclaimed with a zero amount.
 */
package cn.prilavik.chat.data.model

data class RedPacketDetail(
    val redPacket: RedPacket,
    val claimed: Boolean = false,
    val claimAmount: Int = 0
)
