/*
 * Describes whether a group can be upgraded and to which type and member limit, with display
 * labels derived from both.
 */
package cn.prilavik.chat.data.model

data class GroupUpgradeInfo(
    val canUpgrade: Boolean = false,
    val targetType: String = "",
    val targetMemberLimit: Int = 0,
    val reason: String = "",
) {
    /**
     * Any other targetType, including an empty one, falls back to a generic label.
     */
    val targetTypeLabel: String get() = when (targetType) {
        "super" -> "超级群"
        "supreme" -> "至尊群"
        else -> "更高等级群聊"
    }
    /**
     * A limit of 500 gives "500 人"; zero or negative shows generic text.
     */
    val targetLimitLabel: String get() = if (targetMemberLimit > 0) "$targetMemberLimit 人" else "更大成员上限"
}
