/*
 * Couples a matched message with its conversation's details.
 */
package cn.prilavik.chat.data.model

/** 一条消息级的搜索命中。 */
data class MessageSearchHit(
    val message: Message,
    val conversationId: Long,
    val conversationTitle: String,
    val conversationType: String,
    val conversationAvatar: String,
) {
    /**
     * Exact, case-sensitive match on "group".
     */
    val isGroup: Boolean get() = conversationType == "group"
}
