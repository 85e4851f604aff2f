/*
 * Snapshot of a conversation's last message, with sender details, turned into a one-line preview
 * string.
 */
package cn.prilavik.chat.data.model

import cn.prilavik.chat.util.MediaMeta

data class LastMessage(
    val type:     String = "text",
    val content:  String = "",
    val senderId: Long = 0,
    val createdAt: Long = 0,
    // 发送方快照
    val senderName:     String  = "",
    val senderVipLevel: Int     = 0,
    val senderPretty:   Boolean = false,
    // 是否已撤回
    val recalled:       Boolean = false
) {
    /**
     * A recalled message shows the recall label whatever its type; unknown types return the raw
     * content unless it carries the card prefix.
     */
    val preview: String get() = if (recalled) "[消息已撤回]" else when (type) {
        "image" -> if (content.trim() == "[表情]" || MediaMeta.isSticker(content)) "[表情]" else "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        // 卡片消息内容是带前缀的标记串，单独格式化
        else -> if (content.startsWith("__juzi_card__:"))
            // Falls back to the generic card label when CardPreview.of returns null.
            CardPreview.of(content) ?: "[卡片消息]"
        else content
    }
}
