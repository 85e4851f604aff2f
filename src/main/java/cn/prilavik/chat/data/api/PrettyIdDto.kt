package cn.prilavik.chat.data.api

/**
 * 靓号信息。
 *
 * 所有字段均提供默认值，缺省时按零值/null 处理。
 */
data class PrettyIdDto(
    val id: Long = 0L,
    val orangeId: String? = null,
    val number: String? = null,
    val priceCoins: Int = 0,
    val label: String? = null,
    val title: String? = null,
    val categoryId: Long = 0L,
    val categoryName: String? = null,
    val targetType: String? = null,
    val status: String? = null
)
