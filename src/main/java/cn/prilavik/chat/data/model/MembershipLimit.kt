/*
 * Stores one level's caps on friends and on group count and member size for normal, super and
 * supreme groups, read by a group-type string.
 */
package cn.prilavik.chat.data.model

data class MembershipLimit(
    val level: Int = 0,
    val friendLimit: Int = 0,
    val normalGroupCount: Int = 0,
    val normalGroupMemberLimit: Int = 0,
    val superGroupCount: Int = 0,
    val superGroupMemberLimit: Int = 0,
    val supremeGroupCount: Int = 0,
    val supremeGroupMemberLimit: Int = 0
) {
    /**
     * Matches group types exactly, so "super" gets superGroupCount, while any unmatched string,
     * including a misspelling, falls to the normal count.
     */
    fun groupCount(groupType: String): Int = when (groupType) {
        "super" -> superGroupCount
        "supreme" -> supremeGroupCount
        else -> normalGroupCount
    }

    /**
     * Uses the same mapping for member caps, so "supreme" yields supremeGroupMemberLimit.
     */
    fun groupMemberLimit(groupType: String): Int = when (groupType) {
        "super" -> superGroupMemberLimit
        "supreme" -> supremeGroupMemberLimit
        else -> normalGroupMemberLimit
    }
}
