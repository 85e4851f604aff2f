package cn.prilavik.chat.data.api

/**
 * 会话。All fields have defaults, so a missing key takes 0 / false / null.
 */
data class ConversationDto(
    val id: Long = 0,
    val type: String? = null,
    val title: String? = null,
    val avatar: String? = null,
    val peerId: Long? = null,
    val groupId: Long? = null,
    val memberCount: Int = 0,
    val lastMessage: LastMessageDto? = null,
    val unreadCount: Int = 0,
    val mentionedCount: Int = 0,
    val atMe: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val updatedAt: Long = 0,
    val peerVipLevel: Int = 0,
    val peerVipExpireAt: Long = 0,
    val peerPretty: Boolean = false,
    val groupVipLevel: Int = 0,
    val groupVipExpireAt: Long = 0,
    val groupHasPretty: Boolean? = null,
    val groupPretty: Boolean = false,
    val groupPrettyId: String? = null,
    val groupNo: String? = null,
    val peerOrangeId: String? = null,
    val peerOnline: Boolean = false,
    val myRole: String? = null,
    val groupOwnerId: Long = 0,
    val allMuted: Boolean = false,
    val activeMeeting: GroupMeetingDto? = null,
    val activeCall: GroupMeetingDto? = null,
)
