/*
 * Describes one VIP level's price, duration, benefits and order; every property defaults, allowing
 * no-argument construction.
 */
package cn.prilavik.chat.data.api

data class VipLevelDto(
    val level: Int = 0,
    val name: String? = null,
    val priceCoins: Int = 0,
    val durationDays: Int = 0,
    val benefits: List<String>? = null,
    val description: String? = null,
    val enabled: Boolean? = null,
    val sortOrder: Int = 0,
)
