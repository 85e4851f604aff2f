/*
 * Calls refreshNow for the token, then calls ensureConnected on ws only while that token stays
 * current.
 */
package cn.prilavik.chat.data.state

internal suspend fun AppState.startWsRefresh(sessionToken: String) {
    container.api.refreshNow(sessionToken)
    // 会话在刷新期间未被替换时才重连
    if (isCurrent(sessionToken)) ws?.ensureConnected()
}
