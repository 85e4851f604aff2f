package cn.prilavik.chat.data.state

/** 重新同步时刷新好友红点 */
suspend fun AppState.resyncFriendBadges() = refreshFriendBadges()
