package cn.prilavik.chat.data.api

/** 群转发请求体。 */
data class GroupShareReq(
    val userIds: List<Long>,
    val clientId: String? = null
)
