/*
 * Describes one group blacklist entry; its display name comes from the nested user.
 */
package cn.prilavik.chat.data.model

/** 群黑名单中的成员 */
data class GroupBlacklistEntry(
    val userId: Long = 0,
    val user: User = User(),
    val reason: String = "",
    val createdAt: Long = 0,
) {
    val displayName: String get() = user.displayName
}
