/*
 * Holds one page of wallet transactions with total, offset, limit (default 10) and a more-pages
 * flag.
 */
package cn.prilavik.chat.data.api

data class WalletTransactionsData(
    val transactions: List<WalletTxDto>? = null,
    val total: Int = 0,
    val offset: Int = 0,
    val limit: Int = 10,
    val hasMore: Boolean = false,
)
