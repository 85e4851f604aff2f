/*
 * Pairs a User with friendship flags and friend-request settings; add mode defaults to "anyone"
 * and requests are unblocked.
 */
package cn.prilavik.chat.data.model

data class UserDetail(val user: User, val isFriend: Boolean, val requestPending: Boolean, val friendAddMode: String = "anyone", val friendQuestion: String = "", val friendRequestsBlocked: Boolean = false)
