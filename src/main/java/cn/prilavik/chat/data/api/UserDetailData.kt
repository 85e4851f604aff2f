/*
 * Holds a user together with that user's friend relationship and friend-request settings,
 * defaulting to null or false.
 */
package cn.prilavik.chat.data.api

import androidx.annotation.Keep

@Keep
data class UserDetailData(
    val user: UserDto? = null,
    val isFriend: Boolean = false,
    val requestPending: Boolean = false,
    val friendAddMode: String? = null,
    val friendQuestion: String? = null,
    val friendRequestsBlocked: Boolean = false
)
