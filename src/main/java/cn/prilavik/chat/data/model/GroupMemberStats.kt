/*
 * Per-group member counts by gender plus region names; hasData turns true once any count is
 * positive or any region is listed.
 */
package cn.prilavik.chat.data.model

data class GroupMemberStats(
    val activeCount: Int = 0,
    val female: Int = 0,
    val male: Int = 0,
    val unknown: Int = 0,
    val regions: List<String> = emptyList()
) {
    val hasData: Boolean get() = activeCount > 0 || female > 0 || male > 0 || unknown > 0 || regions.isNotEmpty()
    val genderTotal: Int get() = female + male + unknown
}
