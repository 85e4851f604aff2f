/*
 * Pairs an optional transfer with a coins count that defaults to zero.
 */
package cn.prilavik.chat.data.api

data class TransferAcceptData(
    val transfer: TransferDto? = null,
    val coins: Int = 0,
)
