/*
 * Bundles the outcome of sending a gift; message and receiver default to null.
 */
package cn.prilavik.chat.data.model

data class GiftSendResult(
    val message: Message? = null,
    val giftOrderId: Long = 0L,
    val coins: Int = 0,
    val receiver: User? = null
)
