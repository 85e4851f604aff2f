package cn.prilavik.chat.data.api

/** data：{blocked:[user]} */
data class BlockedUsersData(val blocked: List<UserDto>? = null)
