/*
 * Turns card content into a preview label with plain substring checks on the body, not JSON
 * parsing.
 */
package cn.prilavik.chat.data.model

/** 把卡片消息转成文字预览；不是卡片消息时返回 null。 */
object CardPreview {
    fun of(content: String): String? {
        if (!CardMessage.isCard(content)) return null
        val body = CardMessage.body(content)
        // The first matching branch wins, so a transfer body that also contains "gift" previews as
        // a transfer.
        return when {
            // Red packet order is direct scope, then exclusive, then average, otherwise the
            // default red packet label.
            body.contains("\"red_packet\"") -> when {
                body.contains("\"scope\":\"direct\"") -> "[红包]"
                body.contains("\"exclusive\"") -> "专属红包"
                body.contains("\"average\"") -> "平均红包"
                else -> "拼手气红包"
            }
            body.contains("\"transfer\"") -> "[转账]"
            body.contains("\"gift\"") -> "送你一份小小的礼物"
            body.contains("\"call\"") -> "[通话]"
            body.contains("\"meeting\"") -> "[群会议]"
            body.contains("\"group_notice\"") -> "[群公告]"
            body.contains("\"group_card\"") -> "[群名片]"
            body.contains("\"user_card\"") -> "[个人名片]"
            else -> "[卡片消息]"
        }
    }
}
