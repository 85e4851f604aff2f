package cn.prilavik.chat.data.api

/** 群会议评论内容。 */
data class GroupMeetingCommentReq(val text: String)
