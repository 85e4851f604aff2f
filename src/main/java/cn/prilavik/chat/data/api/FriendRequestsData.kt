/*
 * Carries incoming and outgoing request lists; either may be null.
 */
package cn.prilavik.chat.data.api

data class FriendRequestsData(
    val incoming: List<RequestDto>? = null,
    val outgoing: List<RequestDto>? = null,
)
