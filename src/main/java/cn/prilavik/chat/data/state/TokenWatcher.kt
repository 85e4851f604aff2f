/*
 * Starts or stops the session as the stored token changes, skipping changes made while switching
 * accounts.
 */
package cn.prilavik.chat.data.state

import kotlinx.coroutines.flow.collectLatest

/**
 * 监听登录态变化：token 为空 → 停止会话；出现新 token → 启动会话。
 * 切换账号期间跳过。
 */
internal suspend fun AppState.watchTokens() {
    // collectLatest cancels a still-suspended start or stop once a newer token arrives.
    container.session.tokenFlow.collectLatest { t ->
        if (switchingAccount) return@collectLatest
        if (t.isBlank()) {
            stopSession()
        } else if (t != activeToken) {
            startSession(t)
        }
    }
}
