/*
 * Groups optional meeting, message and sfu objects, each defaulting to null.
 */
package cn.prilavik.chat.data.api

data class GroupCallData(
    val meeting: GroupMeetingDto? = null,
    val message: MessageDto? = null,
    val sfu: SfuDto? = null,
)
