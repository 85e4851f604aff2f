/*
 * Reads card message content as a group notice, rejecting non-card content and cards whose kind
 * differs; summary flattens the notice text to one line.
 */
package cn.prilavik.chat.data.model

import com.google.gson.Gson

data class GroupNoticePayload(
    val kind: String = "group_notice",
    val groupId: Long = 0,
    val groupName: String = "",
    val text: String = "",
    val images: List<String> = emptyList(),
    val updatedAt: Long = 0
) {
    val summary: String
        get() = text.replace('\n', ' ').trim()

    companion object {
        // Exceptions such as malformed JSON are caught here and turned into null rather than
        // thrown.
        fun parse(content: String): GroupNoticePayload? = runCatching {
            if (!CardMessage.isCard(content)) return null
            // Gson may leave non-null fields as null, so they are normalised here
            Gson().fromJson(CardMessage.body(content), GroupNoticePayload::class.java)
                ?.takeIf { it.kind == "group_notice" }
                ?.let {
                    it.copy(
                        groupName = it.groupName.orEmpty(),
                        text = it.text.orEmpty(),
                        images = it.images.orEmpty()
                    )
                }
        }.getOrNull()
    }
}
