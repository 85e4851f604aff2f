/*
 * Pairs a possibly null user with an optional remark and a creation time that defaults to zero.
 */
package cn.prilavik.chat.data.api

data class FriendItemDto(
    val user: UserDto? = null,
    val remark: String? = null,
    val createdAt: Long = 0
)
