/*
 * Holds a conversation with its member list, Long-keyed group nicknames and a members-hidden flag.
 */
package cn.prilavik.chat.data.model

data class ConversationDetail(
    val conversation: Conversation,
    val members: List<User>,
    val memberGroupNicknames: Map<Long, String> = emptyMap(),
    val membersHidden: Boolean = false
)
