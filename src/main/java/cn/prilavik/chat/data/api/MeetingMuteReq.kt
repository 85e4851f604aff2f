/*
 * Request body that sets or clears the muted flag for one user.
 */
package cn.prilavik.chat.data.api

data class MeetingMuteReq(
    val userId: Long,
    val muted: Boolean,
)
