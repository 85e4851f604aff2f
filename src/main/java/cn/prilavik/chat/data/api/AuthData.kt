package cn.prilavik.chat.data.api

/** data：{token,user} */
data class AuthData(val token: String? = null, val user: UserDto? = null)
