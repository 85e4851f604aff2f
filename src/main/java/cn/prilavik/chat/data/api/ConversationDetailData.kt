package cn.prilavik.chat.data.api

/** 会话详情。 */
data class ConversationDetailData(
    val conversation: ConversationDto? = null,
    val members: List<UserDto>? = null,
    val memberDetails: List<GroupMemberDto>? = null,
    val membersHidden: Boolean = false,
)
