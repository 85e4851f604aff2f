package cn.prilavik.chat.data.model

/** 发起会议的结果：会议室 + SFU 节点信息（可能为 null） */
data class GroupMeetingStartResult(
    val meeting: ActiveMeeting,
    val sfu: SfuInfo?,
)
