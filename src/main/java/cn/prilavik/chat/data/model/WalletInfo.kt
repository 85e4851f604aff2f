/*
 * Holds a coin balance with its transaction list, defaulting to zero coins and no transactions.
 */
package cn.prilavik.chat.data.model

data class WalletInfo(val coins: Int = 0, val transactions: List<WalletTransaction> = emptyList())
