package cn.prilavik.chat.data.api

/** 群会话内的会议 */
data class GroupMeetingDto(
    val id: Long = 0L,
    val kind: String? = null,
    val title: String? = null,
    val starterId: Long = 0L,
    val starterName: String? = null,
    val startedAt: Long = 0L,
    val room: String? = null,
    val durationSeconds: Int = 0,
    val durationText: String? = null,
)
