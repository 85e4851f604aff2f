/*
 * Wraps ApiClient calls for the account lifecycle (login, registration, email codes, passwords,
 * profile, appeals, logout, deletion) and keeps SessionManager's token and user in step with
 * server replies. Login and register both end in persist, which rejects an incomplete reply before
 * saving anything. Calls that change the profile read the current token first and store the
 * returned user against it. ensureSession checks a stored token by calling me with delayed
 * retries.
 */
package cn.prilavik.chat.data.repo

import android.util.Log
import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.api.AppealReq
import cn.prilavik.chat.data.api.DeleteAccountReq
import cn.prilavik.chat.data.api.EmailCodeReq
import cn.prilavik.chat.data.api.LoginReq
import cn.prilavik.chat.data.api.PasswordReq
import cn.prilavik.chat.data.api.PaymentPasswordReq
import cn.prilavik.chat.data.api.RegisterReq
import cn.prilavik.chat.data.api.ResetPasswordReq
import cn.prilavik.chat.data.api.UpdateEmailReq
import cn.prilavik.chat.data.api.UpdateMeReq
import cn.prilavik.chat.data.api.UserDto
import cn.prilavik.chat.data.api.toAppealModel
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.AppealInfo
import cn.prilavik.chat.data.model.PublicConfig
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.data.prefs.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class AuthRepository(private val api: ApiClient, private val session: SessionManager) {
    /** 会话校验结果 */
    enum class SessionState {
        ONLINE,
        OFFLINE,
        NO_SESSION,
    }

    suspend fun login(account: String, password: String): User {
        // Only the account is trimmed. The password is sent exactly as typed, so leading or
        // trailing spaces stay part of it.
        val r = api.call { api.service.login(LoginReq(account.trim(), password)) }
        return persist(r.token, r.user)
    }

    suspend fun register(
        password: String,
        nickname: String,
        email: String = "",
        emailCode: String = "",
        inviteCode: String = "",
    ): User {
        // Blank optional fields are trimmed and sent as null rather than as empty strings.
        val r = api.call {
            api.service.register(
                RegisterReq(
                    password = password,
                    nickname = nickname.trim(),
                    email = email.trim().ifBlank { null },
                    emailCode = emailCode.trim().ifBlank { null },
                    inviteCode = inviteCode.trim().ifBlank { null },
                ),
            )
        }
        return persist(r.token, r.user)
    }

    /** 发送邮箱验证码，返回有效期（秒）；purpose："register" / "reset_password" / "bind"。 */
    suspend fun emailCode(email: String, purpose: String? = null): Int =
        api.call { api.service.emailCode(EmailCodeReq(email.trim(), purpose)) }.ttlSeconds

    /**
     * Same as emailCode, except that the purpose must be given.
     */
    suspend fun sendEmailCode(email: String, purpose: String): Int = emailCode(email, purpose)

    suspend fun resetPassword(email: String, emailCode: String, newPassword: String) {
        api.callUnit { api.service.resetPassword(ResetPasswordReq(email.trim(), emailCode.trim(), newPassword)) }
    }

    suspend fun publicConfig(): PublicConfig =
        api.call { api.service.publicConfig() }.toModel()

    /** 尝试换新令牌；成功返回 true */
    suspend fun refresh(): Boolean = (refreshResult() == ApiClient.RefreshResult.SUCCESS).also {
        // The session is marked refreshed only when the result is SUCCESS. Any other result
        // returns false and leaves the session untouched.
        if (it) session.markRefreshed()
    }

    /** 立即刷新令牌并返回刷新结果，供调用方区分处理 */
    suspend fun refreshResult(): ApiClient.RefreshResult = api.refreshNow()

    /**
     * 会话校验：仅在本地仍有令牌时调用 [me]。
     * - 会话失效码 → 不重试，直接返回
     * - 其他失败 → [retries] 次延迟重试（[RETRY_DELAY_MS]），仍失败 → OFFLINE
     */
    suspend fun ensureSession(retries: Int = 1): SessionState {
        // With no stored token the check ends here, with no network call.
        if (session.token.isBlank()) return SessionState.NO_SESSION
        // The loop makes retries + 1 attempts. With the default of 1, me is tried twice, with one
        // 1500 ms wait between the tries.
        repeat(retries + 1) { attempt ->
            try {
                me()
                return SessionState.ONLINE
            } catch (e: ApiException) {
                if (ApiClient.isSessionLossCode(e.code)) {
                    // Session-loss codes stop retrying at once. The token is read again after the
                    // failure: if it is blank by then the result is NO_SESSION, otherwise OFFLINE.
                    return if (session.token.isBlank()) SessionState.NO_SESSION else SessionState.OFFLINE
                }
                Log.w(TAG, "会话校验失败 attempt=${attempt + 1} code=${e.code}")
            } catch (e: CancellationException) {
                // Rethrown so that the generic Exception catch below cannot swallow coroutine
                // cancellation.
                throw e
            } catch (e: Exception) {
                // 其他异常不记录，直接进入重试
            }
            // There is no wait after the last attempt; it falls straight through to OFFLINE.
            if (attempt < retries) delay(RETRY_DELAY_MS)
        }
        return SessionState.OFFLINE
    }

    /** 拉最新自身信息并刷新本地会话 */
    suspend fun me(): User {
        // The token is read before the request, so the fresh user is stored together with the
        // token that was in use when the call started.
        val t = session.token
        val u = api.call { api.service.me() }.toModel()
        session.updateUser(u, t)
        return u
    }

    /** 本人申诉状态 */
    suspend fun appeal(): AppealInfo? = api.callOrNull { api.service.appeal() }.toAppealModel()

    /** 提交申诉 */
    suspend fun submitAppeal(reason: String): AppealInfo? {
        val body = AppealReq(reason.trim())
        return api.callOrNull { api.service.submitAppeal(body) }.toAppealModel()
    }

    suspend fun updateMe(body: UpdateMeReq): User {
        val t = session.token
        val u = api.call { api.service.updateMe(body) }.toModel()
        session.updateUser(u, t)
        return u
    }

    /** 更换绑定邮箱（code 可选） */
    suspend fun updateEmail(email: String, code: String? = null): User {
        val t = session.token
        // A blank or whitespace-only code becomes null, so the server gets no code at all.
        val u = api.call { api.service.updateEmail(UpdateEmailReq(email.trim(), code?.trim()?.takeIf { c -> c.isNotBlank() })) }.toModel()
        session.updateUser(u, t)
        return u
    }

    /** 设置/修改支付密码：oldPassword 为空时不携带旧密码 */
    suspend fun updatePaymentPassword(oldPassword: String?, newPassword: String): User {
        val t = session.token
        val resp = api.call { api.service.updatePaymentPassword(PaymentPasswordReq(oldPassword?.takeIf { o -> o.isNotBlank() }, newPassword)) }
        // 更新本地用户的 hasPaymentPassword；无本地用户时重新拉取
        val cur = session.user
        // The flag is ORed with the local value, so it can change from false to true but never
        // back. With no local user, me() fetches and stores the user instead.
        val u = cur?.copy(hasPaymentPassword = resp.hasPaymentPassword || cur.hasPaymentPassword) ?: return me()
        session.updateUser(u, t)
        return u
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        api.callUnit { api.service.changePassword(PasswordReq(oldPassword, newPassword)) }
    }

    /** 退出登录：通知服务端、清会话、删除该账号令牌 */
    suspend fun logout() {
        // The id is read before the session is cleared. A stored token is dropped only for an id
        // greater than 0.
        val currentId = session.currentUserId
        // A failed server logout is ignored, so local cleanup still runs.
        runCatching { api.callUnit { api.service.logout() } }   // 请求失败时忽略
        session.clearExpireMessage()
        session.clear()
        if (currentId > 0L) {
            session.dropAccountToken(currentId)
        }
    }

    /** 注销本人账号，并清除本地会话 */
    suspend fun deleteAccount(password: String) {
        // The server deletion runs first. If it throws, the local account and session stay as they
        // were.
        api.callUnit { api.service.deleteMe(DeleteAccountReq(password)) }
        val currentId = session.currentUserId
        session.removeAccount(currentId)
        session.clearExpireMessage()
        session.clear()
    }

    private suspend fun persist(token: String?, dto: UserDto?): User {
        // A blank token counts as missing. Both failure paths throw the same INTERNAL error.
        val t = token?.ifBlank { null }
            ?: throw ApiException("INTERNAL", "登录响应异常，请稍后重试")
        val u = dto?.toModel()
            ?: throw ApiException("INTERNAL", "登录响应异常，请稍后重试")
        session.save(t, u)
        return u
    }

    companion object {
        /**
         * Wait between ensureSession attempts.
         */
        private const val RETRY_DELAY_MS: Long = 1500L
        private const val TAG = "AuthRepository"
    }
}
