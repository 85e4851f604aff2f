/*
 * Holds a group card's fields and converts them to and from message content with Gson, while
 * CardMessage handles the outer wrapper.
 */
package cn.prilavik.chat.data.model

import com.google.gson.Gson

/**
 * 群名片消息的内容结构。
 */
data class GroupCardPayload(
    val kind: String = "group_card",
    val groupId: Long = 0,
    val name: String = "",
    val avatar: String = "",
    val memberCount: Int = 0,
    val groupNo: String = "",
    val prettyId: String = "",
) {
    /**
     * parse returns null instead of throwing when the body is malformed; encode writes every
     * field, kind included.
     */
    companion object {
        /** 从消息 content 解析群名片；解析失败返回 null */
        fun parse(content: String): GroupCardPayload? =
            runCatching { Gson().fromJson(CardMessage.body(content), GroupCardPayload::class.java) }.getOrNull()

        fun encode(payload: GroupCardPayload): String = CardMessage.encode(Gson().toJson(payload))
    }
}
