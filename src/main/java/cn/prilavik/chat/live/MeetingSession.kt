/*
 * Holds at most one session in a StateFlow, plus a separate visibility flag that is not part of
 * the flow. The state moves from null to a visible session on enterScreen, then to minimized, and
 * back to null through leaveScreen (when not minimized) or hide. isMinimizedFor lets a screen
 * check whether it is reopening its own minimized session.
 */
package cn.prilavik.chat.live

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 进程级会议会话：记录正在进行的群会议 / 群通话、其页面是否可见、是否最小化，以及画中画开关。
 *
 * - 会议 / 通话页进入时 [enterScreen]，离开时 [leaveScreen]；
 * - 页面最小化时 [minimize]，悬浮窗据此显示；
 * - 悬浮窗还原或关闭时 [hide]：清掉会话状态（还原后页面重新 [enterScreen]）。
 */
object MeetingSession {

    private val _state = MutableStateFlow<MeetingSessionInfo?>(null)
    val state: StateFlow<MeetingSessionInfo?> = _state.asStateFlow()

    /** 画中画自动进入开关（会议页可见时开启）。 */
    val pipEnabled = MutableStateFlow(false)

    /**
     * This is read from any thread through isScreenVisible without locking, so writes are made
     * visible at once.
     */
    @Volatile
    private var screenVisible = false

    /**
     * 会议 / 通话页进入前台。[startedAt] 传会议的开始时间；同一会话再次进入时沿用原开始时间。
     */
    fun enterScreen(groupId: Long, kind: String, title: String = "", startedAt: Long = 0L) {
        _state.update { cur ->
            val keep = cur?.takeIf { it.groupId == groupId && it.kind == kind }
            MeetingSessionInfo(
                groupId = groupId,
                kind = kind,
                title = title.ifBlank { keep?.title.orEmpty() },
                startedAt = startedAt.takeIf { it > 0 } ?: keep?.startedAt ?: System.currentTimeMillis(),
                minimized = false,
            )
        }
        screenVisible = true
    }

    /** 会议 / 通话页离开（出栈或销毁）；未最小化时会话随之结束。 */
    fun leaveScreen() {
        screenVisible = false
        // A minimized session survives leaving the screen; otherwise the state becomes null.
        _state.update { it?.takeIf { s -> s.minimized } }
    }

    fun isScreenVisible(): Boolean = screenVisible

    /** 隐藏页面而保留房间：悬浮窗显示。 */
    fun minimize() {
        // This has no effect when there is no session.
        _state.update { it?.copy(minimized = true) }
    }

    /** 收起悬浮窗并清掉会话状态（还原或结束时调用）。 */
    fun hide() {
        _state.value = null
    }

    fun isMinimizedFor(groupId: Long, kind: String): Boolean {
        val s = _state.value ?: return false
        return s.minimized && s.groupId == groupId && s.kind == kind
    }
}
