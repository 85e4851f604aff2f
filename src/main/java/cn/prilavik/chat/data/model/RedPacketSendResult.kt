/*
 * Result of sending a red packet: an optional message, the packet id and coins, all zero or null
 * by default.
 */
package cn.prilavik.chat.data.model

data class RedPacketSendResult(
    val message: Message? = null,
    val redPacketId: Long = 0,
    val coins: Int = 0
)
