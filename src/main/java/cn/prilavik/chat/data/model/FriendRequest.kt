/*
 * Holds one friend request between two users; status defaults to "pending" and handledAt to null.
 */
package cn.prilavik.chat.data.model

data class FriendRequest(
    val id: Long = 0,
    val fromUser: User = User(),
    val toUser: User = User(),
    val message: String = "",
    val status: String = "pending",
    val createdAt: Long = 0L,
    val handledAt: Long? = null
)
