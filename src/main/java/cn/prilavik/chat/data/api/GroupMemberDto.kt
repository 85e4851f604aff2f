/*
 * Holds a group member's data: numeric fields default to zero, flags to false, and text fields to
 * null.
 */
package cn.prilavik.chat.data.api

data class GroupMemberDto(
    val user: UserDto? = null,
    val userId: Long = 0L,
    val role: String? = null,
    val isAdmin: Boolean = false,
    val joinedAt: Long = 0L,
    val mutedUntil: Long = 0L,
    val groupNickname: String? = null,
)
