/*
 * Carries a page of notifications, a hasMore flag and an unread total.
 */
package cn.prilavik.chat.data.api

data class MomentNotificationsData(
    val notifications: List<MomentNotificationDto>? = null,
    val hasMore: Boolean = false,
    val unreadCount: Int = 0
)
