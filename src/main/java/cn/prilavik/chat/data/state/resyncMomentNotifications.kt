package cn.prilavik.chat.data.state

/** 重新同步时刷新朋友圈通知 */
suspend fun AppState.resyncMomentNotifications() = refreshMomentNotifications()
