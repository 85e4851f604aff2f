/*
 * Revalidates the session, then sets the network-down flag from its result.
 */
package cn.prilavik.chat.data.state

import android.util.Log

import cn.prilavik.chat.data.repo.AuthRepository

/**
 * 校验会话;若期间会话 token 未变,按校验结果是否为 OFFLINE 更新断网状态。
 */
suspend fun AppState.revalidateSessionInBackground(token: String) {
    val state = container.auth.ensureSession()
    Log.i("AppState", "前台会话校验结果=$state")
    // Drops the result if the token changed during the suspending check.
    if (container.session.token == token) {
        _networkDown.value = state == AuthRepository.SessionState.OFFLINE
    }
}
