package cn.prilavik.chat.data.state

/**
 * 用 [token] 刷新该会话的全部数据。
 */
suspend fun AppState.startSession(token: String) = refreshAll(token)
