/*
 * Returns a transfer, null by default, alongside an integer coin count.
 */
package cn.prilavik.chat.data.model

data class TransferRefundResult(
    val transfer: Transfer? = null,
    val coins: Int = 0
)
