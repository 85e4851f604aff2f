package cn.prilavik.chat.data.state

/** 重新同步时刷新 VIP 等级名称 */
suspend fun AppState.resyncVipLevelNames() = refreshVipLevelNames()
