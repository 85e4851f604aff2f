/*
 * Groups friend requests into incoming and outgoing lists; neither list has a default.
 */
package cn.prilavik.chat.data.model

data class FriendRequests(
    val incoming: List<FriendRequest>,
    val outgoing: List<FriendRequest>
)
