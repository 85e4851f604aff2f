/*
 * Bundles message, order id, coin count and receiver; numbers default zero.
 */
package cn.prilavik.chat.data.api

data class GiftSendData(
    val message: MessageDto? = null,
    val giftOrderId: Long = 0L,
    val coins: Int = 0,
    val receiver: UserDto? = null,
)
