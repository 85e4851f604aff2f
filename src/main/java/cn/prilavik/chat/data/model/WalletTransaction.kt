/*
 * Records one wallet entry; each field defaults to zero or an empty string.
 */
package cn.prilavik.chat.data.model

data class WalletTransaction(val id: Long = 0, val amount: Int = 0, val type: String = "", val title: String = "", val createdAt: Long = 0)
