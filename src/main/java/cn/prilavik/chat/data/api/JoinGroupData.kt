/*
 * Pairs a group with a conversation; both default to null.
 */
package cn.prilavik.chat.data.api

data class JoinGroupData(
    val group: GroupDto? = null,
    val conversation: ConversationDto? = null,
)
