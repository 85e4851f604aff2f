package cn.prilavik.chat.data.model

import cn.prilavik.chat.util.MediaMeta

/**
 * Every property has a default, so a Message can be built from only the fields that are known, and
 * a new one starts with status SENT, type "text" and an id of 0, which canRecall treats as having
 * no server ID.
 */
data class Message(
    val localKey: String = "",
    val id: Long = 0,
    val conversationId: Long = 0,
    val senderId: Long = 0,
    val senderName: String = "",
    val senderAvatar: String = "",
    val type: String = "text",
    val content: String = "",
    val mediaUrl: String = "",
    val duration: Int = 0,
    val canRecallByServer: Boolean = false,
    val clientId: String = "",
    val createdAt: Long = 0,
    val status: SendStatus = SendStatus.SENT,
    val localPath: String = "",
    val recalled: Boolean = false,
    val recalledBy: Long = 0,
    val senderVipLevel: Int = 0,
    val senderPretty: Boolean = false,
    val senderOrangeId: String = "",
    val senderOnline: Boolean = false,
    val senderGroupNickname: String = "",
    val senderGroupRole: String = "",
    val replyTo: ReplyTo? = null
) {
    /** 群聊优先显示群内昵称（空白时回退到昵称），其余会话显示昵称。 */
    fun senderLabel(inGroup: Boolean): String =
        if (inGroup) senderGroupNickname.ifBlank { senderName } else senderName

    /** 仅群主和管理员有角色标注；普通成员为空。 */
    val senderRoleLabel: String
        get() = when (senderGroupRole) {
            "owner" -> "群主"
            "admin" -> "管理员"
            else -> ""
        }

    /**
     * 展示用的消息摘要：撤回优先显示提示语，图片/视频/语音替换成
     * 「[图片]」「[视频]」「[语音]」等占位，卡片消息显示卡片摘要。
     */
    val preview: String
        get() = when {
            // The recall check comes first, so a recalled image, voice or card message shows the
            // recall notice, not its media placeholder.
            recalled -> "[消息已撤回]"
            type == "image" ->
                // 表情贴图属于 IMAGE 的一个子集，摘要单独显示为「[表情]」。
                if (isSticker() || content.trim() == "[表情]") "[表情]" else "[图片]"
            type == "video" -> "[视频]"
            type == "voice" -> "[语音]"
            // This branch is reached only after the media types are ruled out, and isCard also
            // requires type "text", so media content is never parsed as a card.
            isCard() -> cardPreview()
            else -> content
        }

    /** 是否为表情贴图消息：IMAGE 类型且 content 被 MediaMeta 识别为贴图。 */
    fun isSticker(): Boolean =
        type == "image" && MediaMeta.isSticker(content)

    /**
     * 是否为视频消息：type=video，或 type=image 且 mediaUrl 的路径部分
     * （忽略 ? 之后的查询串）以 .mp4 结尾（不区分大小写）。
     */
    fun isVideo(): Boolean =
        type == "video" ||
            (type == "image" && mediaUrl.substringBefore('?').endsWith(".mp4", true))

    /** 是否为卡片消息（type=text 且 content 被 CardMessage 识别为卡片）。 */
    fun isCard(): Boolean = type == "text" && CardMessage.isCard(content)

    /**
     * When CardPreview.of returns null, the generic card label is used instead.
     */
    private fun cardPreview(): String = CardPreview.of(content) ?: "[卡片消息]"

    /** 查看媒体时使用：优先 mediaUrl，空白时回退到 localPath。 */
    val displayMedia: String
        get() = if (mediaUrl.isNotBlank()) mediaUrl else localPath

    /**
     * These flags are read from status alone, so SENDING and FAILED exclude each other.
     */
    val isSending: Boolean get() = status == SendStatus.SENDING
    val isFailed: Boolean get() = status == SendStatus.FAILED

    /**
     * 可撤回条件：未撤回、已有服务端消息 ID，且服务端允许撤回，
     * 或为本人发送且仍在撤回时限内。
     */
    fun canRecall(myId: Long, now: Long = System.currentTimeMillis()): Boolean =
        !recalled && id > 0L && (
            canRecallByServer ||
                (senderId == myId && now - createdAt <= RECALL_WINDOW_MS)
            )

    companion object {
        // The window is 120,000 ms, and canRecall compares with <=. For example, with createdAt
        // 1000 and now 121000 the difference is exactly 120000, so the sender can still recall the
        // message.
        const val RECALL_WINDOW_MS = 2 * 60 * 1000L
    }
}
