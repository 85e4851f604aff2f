package cn.prilavik.chat.data.model

/** 加入会议的结果：会议室 + SFU 节点信息 */
data class GroupMeetingJoinResult(
    val meeting: ActiveMeeting?,
    val sfu: SfuInfo?,
)
