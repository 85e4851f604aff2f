/*
 * Pairs an optional group with an optional conversation, and both default to null.
 */
package cn.prilavik.chat.data.api

data class CreateGroupData(
    val group: GroupDto? = null,
    val conversation: ConversationDto? = null
)
