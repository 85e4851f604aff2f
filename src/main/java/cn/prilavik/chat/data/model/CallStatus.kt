/*
 * Status strings; REJECTED, ENDED and MISSED make Call.isTerminal true, while RINGING and ACTIVE
 * do not.
 */
package cn.prilavik.chat.data.model

/** 通话状态常量(与 Call.status 对齐) */
object CallStatus {
    const val RINGING = "ringing"
    const val ACTIVE = "active"
    const val REJECTED = "rejected"
    const val MISSED = "missed"
    const val ENDED = "ended"
}
