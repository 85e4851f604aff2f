/*
 * Same shape as the accept data: an optional transfer plus coins defaulting to zero.
 */
package cn.prilavik.chat.data.api

data class TransferRefundData(
    val transfer: TransferDto? = null,
    val coins: Int = 0,
)
