package cn.prilavik.chat.live

/** 当前群会议 / 群通话会话：悬浮窗与画中画据此显示。 */
data class MeetingSessionInfo(
    val groupId: Long,
    /** "meeting" / "call" */
    val kind: String,
    val title: String = "",
    /** 开始时间（毫秒），悬浮窗计时从此算起 */
    val startedAt: Long = System.currentTimeMillis(),
    /** 页面已隐藏（最小化到悬浮窗）而房间仍保持 */
    val minimized: Boolean = false,
) {
    /** 是否群通话 */
    val isCall: Boolean get() = kind == "call"
}
