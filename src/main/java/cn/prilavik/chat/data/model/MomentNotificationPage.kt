/*
 * One page of moment notifications, plus a more-pages flag and unread total.
 */
package cn.prilavik.chat.data.model

data class MomentNotificationPage(
    val notifications: List<MomentNotification> = emptyList(),
    val hasMore: Boolean = false,
    val unreadCount: Int = 0
)
