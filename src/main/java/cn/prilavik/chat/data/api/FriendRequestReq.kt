/*
 * Requires a target user id and a message, with an optional answer that defaults to null.
 */
package cn.prilavik.chat.data.api

data class FriendRequestReq(val toUserId: Long, val message: String, val answer: String? = null)
