/*
 * Value class grouping one group type's display text, enabled flag, counts and member limit.
 */
package cn.prilavik.chat.ui.screens.contacts

internal data class GroupTypeOption(
    val type: String,
    val label: String,
    val description: String,
    val enabled: Boolean,
    val usedCount: Int,
    val maxCount: Int,
    val memberLimit: Int,
    val hint: String,
)
