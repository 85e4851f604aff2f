/*
 * Wraps a single user, which stays null when none is given.
 */
package cn.prilavik.chat.data.api

import androidx.annotation.Keep

@Keep
data class UserWrapper(
    val user: UserDto? = null
)
