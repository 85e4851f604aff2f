/*
 * Describes one purchasable gift with its coin price and duration; every field has a default,
 * giftType being VIP.
 */
package cn.prilavik.chat.data.model

data class GiftCatalogItem(
    val giftType: GiftType = GiftType.VIP,
    val prettyIdNumber: String = "",
    val prettyIdId: Long = 0L,
    val vipLevel: Int = 0,
    val name: String = "",
    val priceCoins: Int = 0,
    val durationDays: Int = 0
)
