/*
 * Holds one chat-list entry, either a direct chat or a group chat depending on type, and derives
 * display values from it. Peer-only and group-only fields are gated by isGroup(). VIP levels drop
 * to 0 when they are expired or belong to the other kind of conversation, and badges are built
 * from those levels. Previews add sender prefixes using lastMessage. The time-based values read
 * the clock on every access, so repeated reads can differ.
 */
package cn.prilavik.chat.data.model

data class Conversation(
    val id: Long = 0,
    val type: String = "direct",
    val title: String = "",
    val avatar: String = "",
    val peerId: Long? = null,
    val groupId: Long? = null,
    val memberCount: Int = 0,
    val lastMessage: LastMessage? = null,
    val unreadCount: Int = 0,
    val mentionedCount: Int = 0,
    val atMe: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val updatedAt: Long = 0,
    // 对端 VIP 信息(仅私聊)
    val peerVipLevel: Int = 0,
    val peerVipExpireAt: Long = 0L,
    val peerPretty: Boolean = false,
    // 群 VIP/美靓号(仅群会话)
    val groupVipLevel: Int = 0,
    val groupVipExpireAt: Long = 0L,
    val groupPretty: Boolean = false,
    val groupPrettyId: String = "",
    val groupNo: String = "",
    val peerOrangeId: String = "",
    // 对端在线状态
    val peerOnline: Boolean = false,
    // ===== 群相关 (仅群会话) =====
    val myRole: String = "",                    // member/admin/owner (group only, empty for direct)
    val groupOwnerId: Long = 0,
    val allMuted: Boolean = false,
    // 群活跃直播/互动快捷入口
    val activeMeeting: ActiveMeeting? = null,
    // 群语音/视频通话快捷入口,沿用 ActiveMeeting 结构
    val activeCall: ActiveMeeting? = null
) {
    /**
     * Only the exact string "group" counts, so any other type, including the default "direct", is
     * treated as a direct chat.
     */
    fun isGroup(): Boolean = type == "group"
    fun isGroupManager(): Boolean = isGroup() && (myRole == "owner" || myRole == "admin")

    // 属性形式，供以属性读取的调用方使用（与 isGroup() / isGroupManager() 相同）
    val isGroup: Boolean
        /**
         * JvmName gives this getter a JVM name distinct from the isGroup() function, so the two
         * don't clash.
         */
        @JvmName("isGroupValue") get() = isGroup()
    val isGroupManager: Boolean
        @JvmName("isGroupManagerValue") get() = isGroupManager()

    // 列表行首标题:只取 title
    val rowTitle: String get() = title

    // 有效 VIP 等级(过期为 0);expireAt <= 0 视为不过期,等级限制在 0..9
    val peerActiveVipLevel: Int
        get() {
            if (isGroup()) return 0
            if (peerVipLevel <= 0) return 0
            // For example, level 12 with expireAt 0 gives 9, and level 3 with an expireAt already
            // in the past gives 0.
            return if (peerVipExpireAt > 0L && peerVipExpireAt <= System.currentTimeMillis()) 0 else peerVipLevel.coerceIn(0, 9)
        }

    // VIP 角标文本:V1-V9,空 = 无
    val peerVipBadge: String
        get() = if (peerActiveVipLevel > 0) "V$peerActiveVipLevel" else ""

    val groupActiveVipLevel: Int
        get() {
            if (!isGroup()) return 0
            if (groupVipLevel <= 0) return 0
            // Uses the same expiry and clamping rule as the peer level, but only group
            // conversations can get a nonzero value.
            return if (groupVipExpireAt > 0L && groupVipExpireAt <= System.currentTimeMillis()) 0 else groupVipLevel.coerceIn(0, 9)
        }

    val groupVipBadge: String
        get() = if (groupActiveVipLevel > 0) "V$groupActiveVipLevel" else ""

    // 群美靓号判定:group_pretty=true 或 pretty_id 非空
    val groupHasPretty: Boolean
        get() = isGroup() && (groupPretty || groupPrettyId.isNotBlank())

    // 群显示号 = pretty_id 优先,否则 group_no,再否则数字 groupId
    val groupDisplayNo: String
        get() {
            if (!isGroup()) return ""
            // For example, a blank pretty id, groupNo "" and groupId 42 yield "42", and if all
            // three are absent the result is "".
            return groupPrettyId.ifBlank { groupNo }.ifBlank { groupId?.toString() ?: "" }
        }

    val listPreview: String
        get() {
            val lm = lastMessage ?: return ""
            var preview = lm.preview
            // A senderId of 0 means no prefix is added, so messages with no known sender show the
            // bare preview text.
            if (isGroup() && lm.senderId != 0L) {
                preview = "${lm.senderName.ifBlank { "群成员" }}：$preview"
            }
            return preview
        }

    // 撤回消息显示占位文本;系统消息不加发送者前缀
    fun lastPreview(myId: Long): String {
        val lm = lastMessage ?: return ""
        var p = lm.preview
        // A recall overrides every other case, so no prefix is added even when the message was
        // your own.
        if (lm.recalled) p = "[消息已撤回]"
        else if (lm.type != "system") {
            // The own-message check runs first and also applies to direct chats, unlike
            // listPreview, which never adds the "我" prefix.
            if (lm.senderId != 0L && lm.senderId == myId) p = "我：$p"
            else if (isGroup() && lm.senderId != 0L) {
                val sn = lm.senderName
                p = "${sn.ifBlank { "群成员" }}：$p"
            }
        }
        return p
    }
}
