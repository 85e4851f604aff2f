/*
 * Bundles a meeting and SFU data; both are nullable and default to null.
 */
package cn.prilavik.chat.data.api

data class GroupMeetingJoinData(
    val meeting: GroupMeetingDto? = null,
    val sfu: SfuDto? = null,
)
