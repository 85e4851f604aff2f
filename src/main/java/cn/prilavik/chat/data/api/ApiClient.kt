/*
 * Wraps every backend call so that an envelope with ok=false or an HTTP error becomes an
 * ApiException with a code and a fallback message. An OkHttp interceptor attaches the token that
 * tokenProvider returns at send time, and Retrofit with a lenient Gson builds ApiService on that
 * client. When a response carries a session-loss code, execute asks handleUnauthorized, which runs
 * at most one refresh under refreshMutex and then retries the request, clears the session, or
 * keeps it. Token and generation are captured before each request and compared again before any
 * callback fires, so a late reply for a replaced session changes nothing.
 */
package cn.prilavik.chat.data.api

import android.util.Base64
import android.util.Log
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.User
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络层：OkHttp（注入 Bearer Token）+ Retrofit + Gson。
 *
 * - tokenProvider：每次请求实时读当前 token
 * - onUnauthorized：当前 token 明确鉴权失败后的清理回调，传入触发请求的 token，
 *   旧请求迟到时不会清掉已切换的新会话
 * - call { }：把 ApiEnvelope.ok=false 转成 ApiException，统一错误码与兜底文案
 * - 非会话失效的失败保留会话：网络异常、非 401 的 HTTP 错误、无效响应都不清 token
 * - refresh 失败且无法确认新会话有效：本次按服务异常处理，旧会话不丢
 * - refresh 时 token 已与预期不同：按已被其他请求刷新处理
 */
class ApiClient(
    private val tokenProvider: () -> String,
    private val onUnauthorized: suspend (sourceToken: String) -> Unit = {},
    private val onSessionRefreshed: suspend (sourceToken: String, newToken: String, user: User?, requestGeneration: Long) -> Boolean = { _, _, _, _ -> true },
    private val generationProvider: () -> Long = { 0L },
    private val onBanned: (sourceToken: String) -> Unit = {},
) {
    // Lenient parsing is shared by the Retrofit converter and by the manual envelope parsing in
    // performRefresh.
    val gson: Gson = GsonBuilder().setLenient().create()

    // Retrofit needs a base URL that ends in a slash, so a base ending in "api" becomes "api/";
    // performRefresh relies on the same slash when it appends "auth/refresh".
    private val baseUrl = ApiConfig.API_BASE.let { if (it.endsWith("/")) it else "$it/" }

    // The write timeout is longer than the read timeout, which leaves room for multipart uploads
    // from upload().
    val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("Accept", "application/json")
            // The token is read on every send rather than captured once, so a refreshed or
            // switched session applies to the next request without rebuilding the client.
            val token = tokenProvider()
            // With a blank token the request goes out with no Authorization header at all, rather
            // than with an empty Bearer value.
            if (token.isNotBlank()) {
                req.header("Authorization", "Bearer $token")
            }
            chain.proceed(req.build())
        }
        .build()

    val service: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttp)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)

    // ==================== token 刷新 ====================
    // refreshMutex 保证同时多个请求都要刷新时只发一次 refresh；
    // refresh 明确鉴权失败（会话失效码）才清理当前会话。

    enum class RefreshResult { SUCCESS, UNAUTHORIZED, FAILED }

    // Callers queue on this lock, so a second caller sees the token the first one already replaced
    // and takes the expectedToken shortcut instead of sending another refresh.
    private val refreshMutex = Mutex()

    /** 立即刷新 token。 */
    suspend fun refreshNow(expectedToken: String? = null): RefreshResult {
        // The early returns inside withLock leave refreshNow directly; this works because withLock
        // is inline, and the lock is still released.
        return refreshMutex.withLock {
            val current = tokenProvider()
            if (current.isBlank()) {
                Log.i(TAG, "refresh skip: token 为空")
                return RefreshResult.FAILED
            }
            // Example: a request sent with token A waits on the lock while another caller swaps in
            // token B. On entry, expectedToken A differs from current B, so SUCCESS is returned
            // without any network call.
            if (expectedToken != null && expectedToken != current) {
                Log.i(TAG, "refresh skip: 其他请求已完成刷新，按成功返回")
                return RefreshResult.SUCCESS
            }
            // The generation is captured under the lock, so performRefresh and the session guard
            // compare against the same session that sent the refresh.
            val versionAtRequest = generationProvider()
            Log.i(TAG, "refresh start token=${tokenTag(current)} generation=$versionAtRequest")
            withContext(Dispatchers.IO) { performRefresh(current, versionAtRequest) }
        }
    }

    // Sends the refresh synchronously with the given token and sorts the reply into three
    // outcomes. SUCCESS means onSessionRefreshed accepted the new token. UNAUTHORIZED means the
    // session was cleared because of a session-loss code. FAILED means the session was kept.
    internal suspend fun performRefresh(token: String, requestGeneration: Long): RefreshResult {
        val req = Request.Builder()
            .url(baseUrl + "auth/refresh")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        return try {
            okHttp.newCall(req).execute().use { resp ->
                val body = runCatching { resp.body?.string() }.getOrNull().orEmpty()
                // The error code is parsed from the body whatever the HTTP status is, because a
                // 2xx reply can still carry ACCOUNT_BANNED.
                val errorCode = parseErrorBody(body)?.code
                // Checked once the reply has arrived, because the token or generation may have
                // changed while the call was in flight.
                val currentSession = token == tokenProvider() && requestGeneration == generationProvider()
                // A 2xx reply with ACCOUNT_BANNED skips this branch and goes to the banned case
                // below.
                if (resp.isSuccessful && errorCode != "ACCOUNT_BANNED") {
                    val type = object : TypeToken<ApiEnvelope<AuthData>>() {}.type
                    val env = runCatching {
                        gson.fromJson<ApiEnvelope<AuthData>>(body, type)
                    }.getOrNull()
                    if (env?.ok == true) {
                        // An ok envelope without data is treated like a service failure, not like
                        // an auth failure.
                        val data = env.data ?: return@use RefreshResult.FAILED
                        val newToken = data.token.orEmpty()
                        if (newToken.isBlank()) {
                            Log.w(TAG, "refresh 响应缺少新 token，保留旧会话")
                            return@use RefreshResult.FAILED
                        }
                        // A valid new token is thrown away if the session changed during the call,
                        // so it cannot overwrite another account's state.
                        if (!currentSession) {
                            Log.i(TAG, "refresh 回包时会话已切换，丢弃结果")
                            return@use RefreshResult.FAILED
                        }
                        val user = data.user?.toModel()
                        // The callback has the final say. If it returns false, for example because
                        // the account changed in the meantime, the result is FAILED and nothing is
                        // stored.
                        return@use if (onSessionRefreshed(token, newToken, user, requestGeneration)) {
                            Log.i(TAG, "refresh success，已写入对应账号")
                            RefreshResult.SUCCESS
                        } else {
                            Log.w(TAG, "refresh 结果被会话守卫拒绝（账号/代已变化），丢弃")
                            RefreshResult.FAILED
                        }
                    }
                    Log.w(TAG, "refresh 响应无法解析或 ok=false，按服务异常保留会话")
                    return@use RefreshResult.FAILED
                }
                when {
                    // A ban never clears the token. onBanned fires only when the reply still
                    // belongs to the current session.
                    errorCode == "ACCOUNT_BANNED" -> {
                        if (currentSession) onBanned(token)
                        Log.w(TAG, "refresh 遇到 ACCOUNT_BANNED，保留 token 并展示封禁态")
                        return@use RefreshResult.FAILED
                    }
                    // Only codes in SESSION_LOSS_CODES clear the session. A 401 whose body has no
                    // such code falls to the else branch and keeps the session.
                    isSessionLossCode(errorCode) -> {
                        clearCurrentSession(token, requestGeneration, "refresh 明确 401(${errorCode.orEmpty()})")
                        return@use RefreshResult.UNAUTHORIZED
                    }
                    else -> {
                        Log.w(TAG, "refresh 非鉴权失败 http=${resp.code} code=${errorCode ?: "none"}，保留会话")
                        return@use RefreshResult.FAILED
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown here, which stops it from being turned into FAILED by the
            // broader catches below.
            throw e
        } catch (e: IOException) {
            // Network errors return FAILED, so a device that is offline keeps its login.
            Log.w(TAG, "refresh 网络异常，保留登录态: ${e.javaClass.simpleName}")
            RefreshResult.FAILED
        } catch (e: Exception) {
            Log.w(TAG, "refresh 异常，保留登录态: ${e.javaClass.simpleName}")
            RefreshResult.FAILED
        }
    }

    /**
     * 执行一次请求并把 envelope 转为业务对象。
     * data 为 null 时抛出 ApiException；允许为空的接口用 callOrNull / callUnit。
     */
    suspend fun <T> call(block: suspend () -> ApiEnvelope<T>?): T {
        // A successful envelope whose data is null becomes an INTERNAL error. Endpoints that may
        // legitimately return no data should use callOrNull or callUnit.
        return execute(block)
            ?: throw ApiException("INTERNAL", "服务器返回数据异常，请稍后重试")
    }

    // Has the same error handling as call, but a null data is returned to the caller as it is.
    suspend fun <T> callOrNull(block: suspend () -> ApiEnvelope<T>?): T? = execute(block)

    /** 用于 data 为空但只需要判 ok 的接口。 */
    suspend fun callUnit(block: suspend () -> ApiEnvelope<EmptyBody>?) {
        // The data is discarded, but failures still throw from execute.
        execute(block)
    }

    /**
     * 上传文件 → 返回文件的绝对访问地址。
     */
    suspend fun upload(file: File, mime: String, fileName: String = file.name): String {
        // 读文件放到 IO 线程，避免阻塞调用方线程
        val bytes = withContext(Dispatchers.IO) { file.readBytes() }
        // An empty file is rejected before any network call is made.
        if (bytes.isEmpty()) throw ApiException("INVALID_INPUT", "文件内容为空")
        val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        // The server reads the upload from the multipart field named "file".
        val part = MultipartBody.Part.createFormData("file", fileName, body)
        val data = call { service.upload(part) }
        val url = ApiConfig.absoluteUrl(data.url)
        // A blank resolved URL counts as a failed upload, even though the envelope reported ok.
        if (url.isBlank()) throw ApiException("INTERNAL", "上传失败，请稍后重试")
        return url
    }

    // Runs block and maps each failure to an ApiException. On a session-loss code it may refresh
    // and run block once more with allowRefreshRetry=false, so a request is retried at most once.
    private suspend fun <T> execute(
        block: suspend () -> ApiEnvelope<T>?,
        allowRefreshRetry: Boolean = true,
    ): T? {
        // These values are taken before the request, so later checks can tell whether the failure
        // belongs to the session that is still current.
        val sourceToken = tokenProvider()
        val requestGeneration = generationProvider()
        try {
            // A null envelope counts as a broken response and is rethrown untouched by the
            // ApiException catch below.
            val env = block() ?: throw ApiException("INTERNAL", "服务器返回数据异常")
            if (env.ok) return env.data
            // A missing or blank error code falls back to INTERNAL.
            val code = env.error?.code?.takeIf { it.isNotBlank() } ?: "INTERNAL"
            if (code == "ACCOUNT_BANNED") onBanned(sourceToken)
            // KEPT turns into a NETWORK error, so the caller does not act as if logged out.
            // CLEARED falls through and throws the original code.
            if (isSessionLossCode(code)) {
                when (handleUnauthorized(allowRefreshRetry, sourceToken, requestGeneration)) {
                    UnauthorizedAction.RETRY -> return execute(block, allowRefreshRetry = false)
                    UnauthorizedAction.KEPT -> throw ApiException("NETWORK", "登录状态校验失败，请重新登录")
                    UnauthorizedAction.CLEARED -> Unit
                }
            }
            // The server's message wins over the fallback. The fallback looks up the raw error
            // code, so an absent error object gives the generic text.
            val message = env.error?.message?.takeIf { it.isNotBlank() } ?: defaultMessage(env.error?.code)
            throw ApiException(code, message)
        } catch (e: HttpException) {
            // Reading the error body can itself fail; that failure becomes null and the HTTP
            // status is used instead.
            val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            val parsed = parseErrorBody(raw)
            val code = parsed?.code
            val http = e.code()
            // Example: a 401 whose body has no code, or the code FORBIDDEN, is a bare 401. It
            // keeps the session and becomes NETWORK.
            val rawUnauthorized = http == 401 && !isSessionLossCode(code)
            val message = parsed?.message?.takeIf { it.isNotBlank() }
            // ACCOUNT_BANNED 只通知封禁，不当作会话失效
            if (code == "ACCOUNT_BANNED") onBanned(sourceToken)
            // Example: a 403 with code FORBIDDEN and no message becomes ApiException("FORBIDDEN",
            // "无权限执行该操作", 403). A 500 with no body becomes "HTTP_500".
            if (!isSessionLossCode(code) && http != 401) {
                throw ApiException(
                    code = code ?: "HTTP_$http",
                    message = message ?: httpMessage(http),
                    httpStatus = http
                )
            }
            if (rawUnauthorized) {
                Log.w(TAG, "收到无 JSON 鉴权错误的裸 401（http=$http），按服务异常保留会话")
                throw ApiException("NETWORK", "网络异常，请稍后重试", httpStatus = http)
            }
            // Reached only with a session-loss code in the body, whatever the HTTP status was.
            when (handleUnauthorized(allowRefreshRetry, sourceToken, requestGeneration)) {
                UnauthorizedAction.RETRY -> return execute(block, allowRefreshRetry = false)
                UnauthorizedAction.KEPT -> {
                    throw ApiException("NETWORK", "网络异常，登录状态校验失败，请稍后重试", httpStatus = http)
                }
                UnauthorizedAction.CLEARED -> Unit
            }
            // After CLEARED, the caller still receives the server's code, or one built from the
            // HTTP status.
            throw ApiException(
                code = code ?: "HTTP_$http",
                message = message ?: httpMessage(http),
                httpStatus = http
            )
        } catch (e: ApiException) {
            // 已是业务错误，原样抛出
            throw e
        } catch (e: CancellationException) {
            throw e  // 协程取消必须透传
        } catch (e: IOException) {
            // Transport failures that reach this point are reported as NETWORK, and the session is
            // left as it is.
            throw ApiException("NETWORK", "网络异常，请稍后重试")
        } catch (e: Exception) {
            throw ApiException("INTERNAL", "网络异常，请稍后重试")
        }
    }

    // RETRY: run the request again with the refreshed token. CLEARED: the session was removed.
    // KEPT: the session stays and the caller gets an error.
    private enum class UnauthorizedAction { RETRY, CLEARED, KEPT }

    // Decides what to do with a session-loss reply for the session captured in sourceToken and
    // sourceGeneration.
    private suspend fun handleUnauthorized(
        allowRefreshRetry: Boolean,
        sourceToken: String,
        sourceGeneration: Long
    ): UnauthorizedAction {
        val current = tokenProvider()
        // A reply for a token or generation that is no longer current is ignored. This stops a
        // late 401 from clearing or refreshing a newer session.
        if (sourceToken != current || sourceGeneration != generationProvider()) {
            Log.i(TAG, "401 来自已切换/已刷新的旧请求，忽略 token=${tokenTag(sourceToken)}")
            return UnauthorizedAction.KEPT
        }
        // A second session-loss reply right after a refresh does not clear the session; the
        // session is kept instead.
        if (!allowRefreshRetry) {
            Log.w(TAG, "刷新后重试仍鉴权失败，按服务异常保留会话 token=${tokenTag(sourceToken)}")
            return UnauthorizedAction.KEPT
        }
        // Passing sourceToken lets refreshNow report SUCCESS without a network call when another
        // request has already refreshed.
        return when (refreshNow(sourceToken)) {
            RefreshResult.SUCCESS -> {
                // A retry only happens if the generation has not changed and a token still exists;
                // otherwise the original request is not repeated.
                val sameSession = sourceGeneration == generationProvider() && tokenProvider().isNotBlank()
                Log.i(TAG, "refresh 成功，${if (sameSession) "重试原请求" else "会话已变化，不重试"}")
                if (sameSession) UnauthorizedAction.RETRY else UnauthorizedAction.KEPT
            }
            RefreshResult.UNAUTHORIZED -> UnauthorizedAction.CLEARED
            RefreshResult.FAILED -> UnauthorizedAction.KEPT
        }
    }

    // onUnauthorized fires only when the failing token and generation still match the live
    // session. This prevents a stale refresh from logging out an account that has been switched in
    // since.
    private suspend fun clearCurrentSession(sourceToken: String, sourceGeneration: Long, reason: String) {
        if (sourceToken == tokenProvider() && sourceGeneration == generationProvider()) {
            Log.w(TAG, "明确鉴权失败（$reason），清理当前会话 token=${tokenTag(sourceToken)}")
            onUnauthorized(sourceToken)
        } else {
            Log.i(TAG, "$reason 时会话已切换，忽略清理")
        }
    }

    // Returns null for blank text or anything that does not start with "{". Example: an error
    // object with only code X gives ApiError(code "X", message null); a JSON null field also
    // becomes null.
    private fun parseErrorBody(raw: String?): ApiError? {
        if (raw.isNullOrBlank() || !raw.trimStart().startsWith("{")) return null
        return runCatching {
            val root = JsonParser.parseString(raw).asJsonObject
            val error = root.getAsJsonObject("error") ?: return null
            ApiError(
                code = error.get("code")?.takeUnless { it.isJsonNull }?.asString,
                message = error.get("message")?.takeUnless { it.isJsonNull }?.asString
            )
        }.getOrNull()
    }

    // Returns null when the payload (the segment between the first and second '.') is blank,
    // cannot be decoded with or without padding, is not JSON, or has no "exp".
    private fun tokenExpiryMillis(token: String): Long? {
        val payload = token.substringAfter('.', "").substringBefore('.')
        if (payload.isBlank()) return null
        val bytes = runCatching {
            Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }.getOrElse {
            runCatching { Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP) }.getOrNull()
        } ?: return null
        return runCatching {
            JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject.get("exp")
                ?.takeUnless { it.isJsonNull }?.asLong
        }.getOrNull()
    }

    // Logs only the token's length, for example "len120", never its value.
    private fun tokenTag(token: String): String = if (token.isBlank()) "none" else "len" + token.length

    // Used for HTTP errors whose body gives no message.
    private fun httpMessage(code: Int): String = when (code) {
        401 -> "登录已过期，请重新登录"
        403 -> "无权限执行该操作"
        404 -> "内容不存在或已删除"
        413 -> "文件过大，请重新选择"
        429 -> "请求过于频繁，请稍后再试"
        else -> "网络异常，请稍后重试"
    }

    /** 按错误码给出默认提示文案，未知错误码用通用兜底 */
    private fun defaultMessage(code: String?): String = when (code) {
        "UNAUTHORIZED" -> "登录已过期，请重新登录"
        "ACCOUNT_BANNED" -> "账号已被禁用"
        "EMAIL_TAKEN" -> "该邮箱已绑定其他账号"
        "EMAIL_VERIFICATION_DISABLED" -> "邮箱验证暂未开启"
        "INVALID_CREDENTIALS" -> "账号或密码错误"
        "ACCOUNT_TAKEN" -> "该账号已被注册"
        "ID_TAKEN" -> "该靓号已被占用"
        "NOT_FOR_SALE" -> "该靓号不在售"
        "ALREADY_OWNED" -> "你已经拥有该靓号"
        "INSUFFICIENT_COINS" -> "橘子币不足"
        "INVALID_LEVEL" -> "会员档位不正确"
        "INVALID_INPUT" -> "输入内容不合法"
        "PAYLOAD_TOO_LARGE" -> "文件过大，请重新选择"
        "RED_PACKET_EXPIRED" -> "红包已过期"
        "RED_PACKET_FINISHED" -> "红包已被领完"
        "RED_PACKET_CLAIMED" -> "你已经领取过该红包"
        "RED_PACKET_EXCLUSIVE" -> "这是专属红包，仅指定好友可领取"
        "GROUP_MEMBER_LIMIT" -> "群人数已达上限"
        "GROUP_MEMBERS_HIDDEN" -> "群成员信息已隐藏"
        "CALL_FORBIDDEN" -> "无法呼叫该用户"
        "NOT_FRIENDS" -> "对方已经将你删除，请重新添加好友验证"
        "BLOCKED_USER" -> "你已将对方拉黑，请先解除拉黑"
        "BLOCKED_BY_USER" -> "对方已经将你拉黑"
        "GROUP_BANNED" -> "群聊已被封禁"
        "MUTED" -> "你已被禁言，暂时无法发言"
        "FORBIDDEN" -> "无权限执行该操作"
        "NOT_FOUND" -> "内容不存在或已删除"
        "CALL_BUSY" -> "对方正在通话中"
        "CALL_ALREADY_ENDED" -> "通话已结束"
        "CALL_NOT_FOUND" -> "通话不存在或已结束"
        "REQUEST_EXISTS" -> "已发送过好友申请"
        "ALREADY_FRIENDS" -> "你们已经是好友了"
        "CANNOT_ADD_SELF" -> "不能添加自己为好友"
        "TRANSFER_SELF" -> "不能给自己转账"
        "GIFT_SELF" -> "不能给自己赠送礼物"
        "CANNOT_REPORT_SELF" -> "不能举报自己"
        "TRANSFER_ACCEPTED" -> "该转账已被领取"
        "TRANSFER_REFUNDED" -> "该转账已退回"
        "TOO_MANY_ATTEMPTS" -> "请求过于频繁，请稍后再试"
        "TOO_LATE" -> "超过 2 分钟，无法撤回"
        "PAYMENT_PASSWORD_INVALID" -> "支付密码错误"
        "PAYMENT_PASSWORD_NOT_SET" -> "请先设置支付密码"
        "ALREADY_REPORTED" -> "你已经举报过了"
        "UNSUPPORTED_TYPE" -> "文件类型不支持"
        "EMAIL_SEND_FAILED" -> "验证码发送失败，请稍后重试"
        "EMAIL_SERVICE_UNAVAILABLE" -> "邮件服务未配置，请稍后再试"
        else -> "请求失败，请稍后重试"
    }

    companion object {
        private const val TAG = "ApiClient"
        /**
         * ACCOUNT_BANNED is deliberately absent from this set. A ban triggers onBanned but never
         * clears the session.
         */
        val SESSION_LOSS_CODES = setOf(
            "UNAUTHORIZED",
            "ACCOUNT_DELETED",
            "INVALID_TOKEN",
            "TOKEN_EXPIRED",
        )

        /**
         * A null code never counts as session loss, which is why a bare 401 takes the path that
         * keeps the session.
         */
        fun isSessionLossCode(code: String?): Boolean = code != null && code in SESSION_LOSS_CODES
    }
}
