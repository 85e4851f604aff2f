/*
 * Pairs a restricted flag with the members offered for mentioning.
 */
package cn.prilavik.chat.data.model

data class GroupMentionCandidates(
    val restricted: Boolean = false,
    val members: List<GroupMentionMember> = emptyList()
)
