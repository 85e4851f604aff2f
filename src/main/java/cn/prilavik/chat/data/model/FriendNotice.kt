/*
 * Stores friend-status notices as message content by adding a fixed prefix, and turns the three
 * known codes back into display text; codeOf(encode(NOT_FRIENDS)) returns NOT_FRIENDS.
 */
package cn.prilavik.chat.data.model

object FriendNotice {
    const val PREFIX = "__jz_friend_notice__:"
    const val NOT_FRIENDS = "NOT_FRIENDS"
    const val BLOCKED_BY_USER = "BLOCKED_BY_USER"
    const val BLOCKED_USER = "BLOCKED_USER"

    fun isNoticeCode(code: String): Boolean =
        code == NOT_FRIENDS || code == BLOCKED_BY_USER || code == BLOCKED_USER

    fun encode(code: String): String = PREFIX + code

    /**
     * Returns whatever follows the prefix, even a code that isNoticeCode would reject.
     */
    fun codeOf(content: String): String? =
        if (content.startsWith(PREFIX)) content.removePrefix(PREFIX) else null

    fun localKey(conversationId: Long, code: String): String =
        "friend-notice:$conversationId:$code"

    /**
     * Any other code, including null, gives null.
     */
    fun text(code: String?): String? = when (code) {
        BLOCKED_BY_USER -> "对方已经将你拉黑"
        NOT_FRIENDS -> "对方已经将你删除，请重新添加好友验证"
        BLOCKED_USER -> "你已将对方拉黑，请先解除拉黑"
        else -> null
    }

    /**
     * Only NOT_FRIENDS allows re-adding; both blocked codes return false.
     */
    fun canReAdd(code: String?): Boolean = code == NOT_FRIENDS
}
