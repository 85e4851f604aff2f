/*
 * Pairs a user id with optional user and reason; timestamps default zero.
 */
package cn.prilavik.chat.data.api

data class GroupBlacklistEntryDto(
    val userId: Long = 0L,
    val user: UserDto? = null,
    val reason: String? = null,
    val createdAt: Long = 0L,
)
