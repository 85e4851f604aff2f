/*
 * Bundles a meeting, a message and SFU data, each nullable with a null default.
 */
package cn.prilavik.chat.data.api

data class GroupMeetingStartData(
    val meeting: GroupMeetingDto? = null,
    val message: MessageDto? = null,
    val sfu: SfuDto? = null,
)
