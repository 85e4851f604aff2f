/*
 * Carries a channel and an amount in fen, defaulting to empty and zero.
 */
package cn.prilavik.chat.data.api

data class RechargeReq(
    val channel: String = "",
    val amountFen: Int = 0,
)
