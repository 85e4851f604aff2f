/*
 * Carries a required duration in minutes, with no default and no range check.
 */
package cn.prilavik.chat.data.api

data class MuteMemberReq(
    val durationMinutes: Int
)
