/*
 * Describes one recharge order: the amount is an Int in fen, the USDT amount is text, and the
 * timestamps are Longs defaulting to 0.
 */
package cn.prilavik.chat.data.api

data class RechargeOrderDto(
    val id: Long = 0L,
    val channel: String? = null,
    val coins: Int = 0,
    val amountFen: Int = 0,
    val usdtAmount: String? = null,
    val status: String? = null,
    val outTradeNo: String? = null,
    val createdAt: Long = 0L,
    val paidAt: Long = 0L,
)
