/*
 * Pairs a coin balance with an optional transaction list, which stays null when absent.
 */
package cn.prilavik.chat.data.api

data class WalletData(
    val coins: Int = 0,
    val transactions: List<WalletTxDto>? = null
)
