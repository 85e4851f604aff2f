/*
 * Shop payload: coin count defaulting to 0, a targetType, and three nullable item lists.
 */
package cn.prilavik.chat.data.api

data class ShopData(
    val coins: Int = 0,
    val targetType: String? = null,
    val prettyCategories: List<PrettyCategoryDto>? = null,
    val prettyIds: List<PrettyIdDto>? = null,
    val vipLevels: List<VipLevelDto>? = null
)
