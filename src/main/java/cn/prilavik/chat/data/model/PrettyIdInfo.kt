/*
 * Describes a pretty ID listing whose display getters fall back to other fields when blank.
 */
package cn.prilavik.chat.data.model

data class PrettyIdInfo(
    val orangeId: String = "",
    val number: String = "",
    val priceCoins: Int = 0,
    val label: String = "",
    val title: String = "",
    val categoryId: Long = 0,
    val categoryName: String = "",
    val targetType: String = "user",
    val status: String = "available",
) {
    /**
     * Blank means empty or whitespace only, so "  " also falls back.
     */
    val displayNumber: String get() = number.ifBlank { orangeId }
    val displayTitle: String get() = title.ifBlank { label }
    /**
     * A blank category name shows a fixed default label instead.
     */
    val categoryLabel: String get() = categoryName.ifBlank { "其他靓号" }
}
