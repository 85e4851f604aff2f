/*
 * Tags structured messages by putting a fixed prefix before a JSON payload; encode adds the
 * prefix, isCard tests for it and body strips it.
 */
package cn.prilavik.chat.data.model

/** 卡片消息：以前缀 + JSON 载荷表示的结构化消息（区别于普通文本）。 */
object CardMessage {
    const val PREFIX = "__juzi_card__:"

    const val TRANSFER = "transfer"
    const val RED_PACKET = "red_packet"
    const val GIFT = "gift"
    const val CALL = "call"
    const val MEETING = "meeting"
    const val GROUP_NOTICE = "group_notice"
    const val GROUP_CARD = "group_card"
    const val USER_CARD = "user_card"

    fun encode(payload: String): String = PREFIX + payload

    fun isCard(content: String): Boolean = content.startsWith(PREFIX)

    /**
     * Returns content unchanged when the prefix is absent, so check isCard first.
     */
    fun body(content: String): String = content.removePrefix(PREFIX)
}
