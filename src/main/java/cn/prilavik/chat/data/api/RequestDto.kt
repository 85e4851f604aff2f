/*
 * Request between two users with a message, status and timestamps; every property defaults to zero
 * or null.
 */
package cn.prilavik.chat.data.api

data class RequestDto(
    val id: Long = 0,
    val fromUser: UserDto? = null,
    val toUser: UserDto? = null,
    val message: String? = null,
    val status: String? = null,
    val createdAt: Long = 0,
    val handledAt: Long? = null
)
