/*
 * Holds one wallet transaction; missing numbers default to zero and missing text to null.
 */
package cn.prilavik.chat.data.api

data class WalletTxDto(
    val id: Long = 0,
    val amount: Int = 0,
    val type: String? = null,
    val title: String? = null,
    val createdAt: Long = 0
)
