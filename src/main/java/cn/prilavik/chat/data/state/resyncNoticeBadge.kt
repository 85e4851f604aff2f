package cn.prilavik.chat.data.state

/** 重新同步时刷新通知红点 */
suspend fun AppState.resyncNoticeBadge() = refreshNoticeBadge()
