/*
 * Shop state: coin balance, a target type that defaults to "user", and category, pretty id and VIP
 * level lists that are empty by default.
 */
package cn.prilavik.chat.data.model

data class ShopInfo(
    val coins: Int = 0,
    val targetType: String = "user",
    val categories: List<PrettyCategory> = emptyList(),
    val prettyIds: List<PrettyIdInfo> = emptyList(),
    val vipLevels: List<VipLevelInfo> = emptyList()
)
