/*
 * Carries an optional title; leaving it out keeps the title null.
 */
package cn.prilavik.chat.data.api

data class GroupMeetingStartReq(
    val title: String? = null,
)
