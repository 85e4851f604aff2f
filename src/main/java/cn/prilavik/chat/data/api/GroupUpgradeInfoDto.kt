package cn.prilavik.chat.data.api

/** 群升级信息：是否可升级、目标类型与成员上限、原因。 */
data class GroupUpgradeInfoDto(
    val canUpgrade: Boolean = false,
    val targetType: String? = null,
    val targetMemberLimit: Int = 0,
    val reason: String? = null
)
