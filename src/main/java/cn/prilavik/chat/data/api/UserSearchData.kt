/*
 * Carries the users found by a search, as a list that may be null.
 */
package cn.prilavik.chat.data.api

import androidx.annotation.Keep

@Keep
data class UserSearchData(
    val users: List<UserDto>? = null
)
