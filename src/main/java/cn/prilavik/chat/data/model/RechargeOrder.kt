/*
 * One recharge order's channel, coins, fen and USDT amounts, status and timestamps, with paid and
 * closed states derived from them.
 */
package cn.prilavik.chat.data.model

data class RechargeOrder(
    val id: Long = 0,
    val channel: String = "",
    val coins: Int = 0,
    val amountFen: Int = 0,
    val usdtAmount: Double = 0.0,
    val status: String = "",
    val outTradeNo: String = "",
    val createdAt: Long = 0,
    val paidAt: Long = 0,
) {
    /**
     * Paid if status reads "paid" in any case, or if paidAt is positive whatever the status says.
     */
    val paid: Boolean get() = status.equals("paid", ignoreCase = true) || paidAt > 0
    /**
     * Matches five terminal status words in any case, including both cancel spellings; a "failed"
     * order with paidAt set is both paid and closed.
     */
    val closed: Boolean get() = status.lowercase() in setOf("failed", "expired", "cancelled", "canceled", "closed")
}
