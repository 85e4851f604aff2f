/*
 * Request body for joining a group, with an optional message defaulting to null.
 */
package cn.prilavik.chat.data.api

data class JoinGroupReq(
    val message: String? = null,
)
