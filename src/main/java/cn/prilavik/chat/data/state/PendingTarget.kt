/*
 * Conversation target waiting to be opened: a user or group by numeric ID, or an OrangeId by
 * string value.
 */
package cn.prilavik.chat.data.state

/** 待打开的会话目标. */
sealed interface PendingTarget {
    data class User(val id: Long) : PendingTarget
    data class Group(val id: Long) : PendingTarget
    /** 橘联号. */
    data class OrangeId(val value: String) : PendingTarget
}
