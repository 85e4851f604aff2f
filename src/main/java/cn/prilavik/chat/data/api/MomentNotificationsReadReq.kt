/*
 * Wraps an optional list of ids, which stays null when none are passed.
 */
package cn.prilavik.chat.data.api

data class MomentNotificationsReadReq(
    val ids: List<Long>? = null
)
