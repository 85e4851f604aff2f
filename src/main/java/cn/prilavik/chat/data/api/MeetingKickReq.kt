/*
 * Request body naming the one user to remove from a meeting.
 */
package cn.prilavik.chat.data.api

data class MeetingKickReq(val userId: Long)
