package cn.prilavik.chat.data.api

import com.google.gson.JsonElement

/** 群会议室评论列表项 */
data class GroupMeetingCommentDto(
    val id: String? = null,
    val meetingId: Long = 0L,
    val text: String? = null,
    val content: String? = null,
    val createdAt: Long = 0L,
    val user: MeetingCommentUserDto? = null,
    val userId: Long = 0L,
    val nickname: String? = null,
    val name: String? = null,
    val groupNickname: String? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
    val vipLevel: JsonElement? = null,
    val pretty: JsonElement? = null
)
