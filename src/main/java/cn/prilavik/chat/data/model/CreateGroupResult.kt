/*
 * Pairs a group with a conversation so both travel as one value.
 */
package cn.prilavik.chat.data.model

data class CreateGroupResult(
    val group: Group,
    val conversation: Conversation
)
