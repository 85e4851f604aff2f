/*
 * Request needs both a user id and a reason; neither has defaults.
 */
package cn.prilavik.chat.data.api

data class GroupBlacklistReq(
    val userId: Long,
    val reason: String,
)
