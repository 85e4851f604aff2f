/*
 * Groups a message, a red packet id and a coin count.
 */
package cn.prilavik.chat.data.api

data class RedPacketSendData(
    val message: MessageDto? = null,
    val redPacketId: Long = 0,
    val coins: Int = 0
)
