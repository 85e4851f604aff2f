/*
 * One invite entry, pairing a User with a Long creation time and a verified flag.
 */
package cn.prilavik.chat.data.model

data class InviteRecord(
    val id: Long = 0,
    val user: User = User(),
    val createdAt: Long = 0,
    val verified: Boolean = false,
)
