/*
 * Switches to account userId and returns true only if switchTo succeeds and a non-blank token
 * remains. switchingAccount stays true until finally, and the old session is stopped first. The
 * failure paths restart a session on any remaining token, or stop it when none is left.
 */
package cn.prilavik.chat.data.state

import android.util.Log
import cn.prilavik.chat.data.model.ApiException
import java.util.concurrent.CancellationException

internal suspend fun AppState.switchAccountBody(userId: Long): Boolean {
    switchingAccount = true
    return try {
        clearPendingNavigation()
        // 落盘当前账号（失败不阻断切换）
        runCatching { container.session.saveCurrentAccount() }
        stopSession()
        val ok = container.session.switchTo(userId)
        if (!ok) {
            // 没切换成功：有 token 就恢复原会话
            val token = container.session.token
            if (!token.isBlank()) {
                startSession(token)
            }
            return false
        }
        // switchTo can succeed and still leave a blank token, and this counts as a failure.
        if (container.session.token.isBlank()) {
            stopSession()
            return false
        }
        // 用新 token 远端校验，失败仅告警
        val check = runCatching {
            container.auth.me()
        }
        val meException = check.exceptionOrNull()
        if (meException != null) {
            val err = meException as? ApiException
            Log.w("AppState", "切换账号 /me 校验失败 code=${err?.code}")
        }
        val token = container.session.token
        if (token.isBlank()) {
            stopSession()
            return false
        }
        // Only a check failure with the NETWORK code marks the network down; other failures still
        // start the session.
        if (meException is ApiException && meException.code == "NETWORK") {
            _networkDown.value = true
        }
        startSession(token)
        true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        Log.w("AppState", "切换账号失败", e)
        val token = container.session.token
        if (token.isBlank()) {
            stopSession()
        } else {
            startSession(token)
        }
        false
    } finally {
        switchingAccount = false
    }
}
