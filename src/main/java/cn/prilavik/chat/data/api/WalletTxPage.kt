/*
 * Carries a page of model transactions with total and more-pages flag; no defaults, so every value
 * is required.
 */
package cn.prilavik.chat.data.api

import cn.prilavik.chat.data.model.WalletTransaction

data class WalletTxPage(
    val transactions: List<WalletTransaction>,
    val total: Int,
    val hasMore: Boolean,
)
