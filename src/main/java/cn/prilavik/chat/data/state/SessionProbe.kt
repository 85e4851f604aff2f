package cn.prilavik.chat.data.state

import android.util.Log
import cn.prilavik.chat.data.repo.AuthRepository

/**
 * 启动期会话校验。
 *
 *   - token 空 → 直接返回（未登录，无需校验）。
 *   - 本地缓存的用户已被封禁 → 直接返回，不做校验。
 *   - 其他情况 → 调 `auth.ensureSession()` 做校验，结果为 OFFLINE 时标记网络不可用。
 */
internal suspend fun AppState.sessionProbe() {
    // Wait for the stored session to load; reading earlier would see a blank token and skip the
    // probe.
    container.session.awaitLoaded()
    // Captured before the suspending call so the check below can spot a token switched or cleared
    // meanwhile.
    val token = container.session.token
    if (token.isBlank()) return
    if (container.session.user?.isBanned == true) return
    lastAuthProbeAt = System.currentTimeMillis()
    val state = container.auth.ensureSession()
    Log.i("AppState", "启动会话校验结果=$state")
    // 仅当校验期间 token 没被用户切换 / 清空时才更新 _networkDown（避免覆盖新会话的标志）
    if (container.session.token == token) {
        _networkDown.value = (state == AuthRepository.SessionState.OFFLINE)
    }
}
