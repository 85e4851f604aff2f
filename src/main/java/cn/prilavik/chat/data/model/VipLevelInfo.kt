/*
 * Describes one VIP tier with coin price, duration in days and benefits; it is enabled unless set
 * otherwise.
 */
package cn.prilavik.chat.data.model

data class VipLevelInfo(val level: Int = 0, val name: String = "", val priceCoins: Int = 0, val durationDays: Int = 0, val benefits: List<String> = emptyList(), val description: String = "", val enabled: Boolean = true, val sortOrder: Int = 0)
