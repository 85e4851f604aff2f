package cn.prilavik.chat.data.model

/**
 * 群的"当前进行中通话 / 会议"状态
 */
data class ActiveMeeting(
    val id: Long = 0,
    val kind: String = "meeting",      // "meeting" / "call"
    val title: String = "",
    val starterId: Long = 0,
    val starterName: String = "",
    val startedAt: Long = 0,
    val room: String = "",
    val durationSeconds: Int = 0,
    val durationText: String = ""
) {
    /** 是否群通话 */
    val isCall: Boolean get() = kind == "call"
}
