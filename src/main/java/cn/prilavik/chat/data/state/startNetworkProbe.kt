/*
 * Polls reachability into the network-down flag, nudging WebSocket reconnects until connected or
 * the session changes.
 */
package cn.prilavik.chat.data.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 探测服务端是否可达,不可达时标记断网;WS 未连时顺手触发一次重连,
 * 前台 5s / 后台 30s 一次。WS 已连或会话已切换时结束。
 */
suspend fun AppState.startNetworkProbe(scope: CoroutineScope, sessionToken: String) {
    if (!scope.isActive || !isCurrent(sessionToken)) return
    var reachable = probeReachable()
    while (true) {
        if (!isCurrent(sessionToken)) return
        _networkDown.value = !reachable
        if (!_wsConnected.value) {
            ws?.ensureConnected()
        } else {
            // Stops polling once connected; the flag keeps the last probe's value.
            return
        }
        delay(if (foreground) 5_000L else 30_000L)
        // Session or scope may have ended during the delay.
        if (!scope.isActive || !isCurrent(sessionToken)) return
        reachable = probeReachable()
    }
}
