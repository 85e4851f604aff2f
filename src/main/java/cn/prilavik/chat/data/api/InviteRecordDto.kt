package cn.prilavik.chat.data.api

/** 邀请记录条目。 */
data class InviteRecordDto(
    val id: Long = 0L,
    val user: UserDto? = null,
    val createdAt: Long = 0L,
    val verified: Boolean = false
)
