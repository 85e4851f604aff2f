/*
 * Reacts to changes in the current user's ban flag, stopping a running session when banned and
 * restarting it from the stored token when unbanned.
 */
package cn.prilavik.chat.data.state

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 跟随 active user 的封禁态：封禁 → 停止会话；解封 → 重新启动会话。
 * `switchingAccount` 期间跳过。
 */
internal suspend fun AppState.watchBans() {
    // A null user maps to false, so a signed-out state reads as unbanned.
    container.session.userFlow
        .map { it?.isBanned == true }
        .distinctUntilChanged()
        .collect { banned ->
            if (switchingAccount) return@collect
            val t = container.session.token
            if (banned) {
                if (activeToken != null) stopSession()
            } else if (t.isNotBlank() && activeToken == null) {
                startSession(t)
            }
        }
}
