/*
 * Holds a user's membership in one group, deriving the shown name, owner or admin status, and mute
 * state from per-group fields.
 */
package cn.prilavik.chat.data.model

data class GroupMember(
    val user: User,
    val role: String = "member",
    val isAdmin: Boolean = false,
    val joinedAt: Long = 0L,
    val mutedUntil: Long = 0L,
    val groupNickname: String = ""
) {
    val displayName: String get() = groupNickname.takeIf { it.isNotBlank() } ?: user.displayName
    val isOwner: Boolean get() = role == "owner"
    /**
     * Owners and members flagged isAdmin count as admins even when role is not "admin".
     */
    val isAdminRole: Boolean get() = isOwner || isAdmin || role == "admin"

    fun isMuted(now: Long = System.currentTimeMillis()): Boolean = mutedUntil > now
}
