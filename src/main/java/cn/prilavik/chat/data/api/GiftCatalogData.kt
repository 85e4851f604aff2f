/*
 * Carries optional lists of pretty IDs and VIP levels, defaulting null.
 */
package cn.prilavik.chat.data.api

data class GiftCatalogData(
    val prettyIds: List<PrettyIdDto>? = null,
    val vipLevels: List<VipLevelDto>? = null,
)
