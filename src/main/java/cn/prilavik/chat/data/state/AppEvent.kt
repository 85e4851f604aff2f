/*
 * Defines a closed set of app-wide business events as a sealed interface. Each case is an
 * immutable value class carrying ids, a model object or a flag, except Resync, which has no
 * payload. Because the interface is sealed, a `when` over AppEvent can be exhaustive, so adding a
 * case forces every exhaustive consumer to handle it.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.model.FriendRequest
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.model.User

/**
 * 全局业务事件。
 */
sealed interface AppEvent {
    data class NewMessage(val message: Message) : AppEvent
    data class FriendRequestEvent(val request: FriendRequest) : AppEvent
    data class FriendAccepted(val user: User) : AppEvent
    /**
     * Carries only an id rather than a model, so a receiver has to load the current data itself.
     */
    data class FriendChanged(val userId: Long) : AppEvent
    data class GroupChanged(val groupId: Long) : AppEvent
    data class UserUpdated(val user: User) : AppEvent
    /**
     * `kind` is a plain String, so an unexpected value is not caught at compile time.
     */
    data class MomentEvent(val momentId: Long, val kind: String) : AppEvent
    /** 动态通知事件。 */
    data class MomentNotificationEvent(val notificationId: Long, val momentId: Long) : AppEvent

    /** 消息已读。 */
    data class MessageRead(val conversationId: Long, val userId: Long, val lastMessageId: Long) : AppEvent

    /** 消息已被撤回。 */
    data class MessageRecalled(val conversationId: Long, val messageId: Long, val senderId: Long) : AppEvent

    /** 消息置顶/取消置顶。 */
    data class MessagePinChanged(val conversationId: Long, val messageId: Long, val pinned: Boolean) : AppEvent

    /** 群语音房开启。 */
    data class GroupCallStarted(val groupId: Long, val conversationId: Long) : AppEvent

    /** 群语音房结束。 */
    data class GroupSessionEnded(val groupId: Long, val conversationId: Long) : AppEvent

    /** 群会议中目标用户的静音状态变更。 */
    data class GroupMeetingMuted(val groupId: Long, val userId: Long, val muted: Boolean) : AppEvent

    /** 群会议中目标用户被踢出。 */
    data class GroupMeetingKicked(val groupId: Long, val userId: Long) : AppEvent

    /** 钱包金币数变更。 */
    data class WalletChanged(val coins: Int) : AppEvent
    data class NoticeEvent(val notice: Notice) : AppEvent

    /** 需要全量重新同步。 */
    data object Resync : AppEvent
}
