package cn.prilavik.chat.data.ws

import cn.prilavik.chat.data.api.ApiConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket 客户端：
 * - 客户端以 ping/pong 应用层心跳保活，连接期间每 25s 发送一次 ping。
 * - 连接看门狗（断线/假死兜底重连）+ 指数退避重连。
 */
class WsClient(
    private val tokenProvider: () -> String,
    private val onText: (String) -> Unit,
    private val onState: (Boolean) -> Unit,
    private val onReconnected: () -> Unit,
    private val onAuthRejected: () -> Unit = {},
) {
    // A read timeout of zero turns off OkHttp's idle read timeout, so a quiet socket is not
    // dropped by the client; whether the link is alive is judged by the watchdog from
    // lastInboundAt instead.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()
    // SupervisorJob keeps one failed coroutine from cancelling the heartbeat, watchdog and
    // reconnect jobs. Once stop() cancels the scope, no new jobs can run, and start() returns
    // early because stopped stays true.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var socket: WebSocket? = null
    // Counts consecutive backoff attempts. It is reset to 0 on a successful open, in
    // ensureConnected and in forceReconnect, so the next delay starts again at 1s.
    private var retry = 0
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    private var watchdogJob: Job? = null
    @Volatile private var stopped = false
    @Volatile private var connected = false
    /** 握手进行中：已发起连接但尚未打开、失败或关闭。 */
    @Volatile private var connecting = false
    // Updated on open and on every message of the current generation, including ping and pong. The
    // watchdog treats 75s without an update as a dead link.
    @Volatile private var lastInboundAt = 0L
    // Stamped before each handshake attempt, so the watchdog waits at least 20s after an attempt
    // before forcing another.
    @Volatile private var lastConnectAt = 0L
    /** 连接代数：建连、强制重连、停止时自增。与之不符的旧连接异步回调一律忽略，避免误触发重连。 */
    private var generation = 0
    private val lock = Any()

    fun start() {
        synchronized(lock) {
            if (stopped) return
            // connect() takes lock again inside this block. JVM monitors are reentrant, so the
            // nesting does not deadlock.
            connect()
            startWatchdog()
        }
    }

    private fun connect() {
        if (stopped) return
        val token = tokenProvider()
        if (token.isBlank()) {
            // 没有 token 时排队重连，等待 token 就绪。
            scheduleReconnect()
            return
        }
        lastConnectAt = System.currentTimeMillis()
        val request = Request.Builder().url(ApiConfig.wsUrl(token)).build()
        synchronized(lock) {
            if (stopped) return
            // Each new socket gets a fresh generation number, which its listener captures.
            // Callbacks from the cancelled previous socket then fail the g != generation check.
            val g = ++generation
            runCatching { socket?.cancel() }
            connecting = true
            socket = client.newWebSocket(request, listener(g))
        }
    }

    /** 为一代连接构造监听器，并在回调里校验代数，忽略旧连接的异步回调。 */
    private fun listener(g: Int) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A socket that opens after a newer attempt has begun is closed with normal code 1000
            // and never marked connected.
            if (g != generation) {
                runCatching { webSocket.close(1000, "stale") }
                return
            }
            connected = true
            connecting = false
            retry = 0
            lastInboundAt = System.currentTimeMillis()
            // 立即取消挂起的重连任务，避免之前排下的退避重连在本次连接建立后又跑一次 connect()。
            reconnectJob?.cancel()
            onState(true)
            startHeartbeat()
            // Runs on every successful open, including the first, after the heartbeat has started.
            onReconnected()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (g != generation) return
            lastInboundAt = System.currentTimeMillis()
            // Uses a plain substring match on the raw text, not JSON parsing. A server ping is
            // answered and pongs are swallowed, so neither reaches onText.
            if (text.contains("\"type\":\"ping\"")) {
                runCatching { webSocket.send("{\"type\":\"pong\"}") }
                return
            }
            if (text.contains("\"type\":\"pong\"")) return
            onText(text)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (g != generation) return // 旧连接被 cancel 触发的异步失败：忽略
            connected = false
            connecting = false
            onState(false)
            // A 401 on the handshake response notifies the caller, but the reconnect is still
            // scheduled afterwards.
            if (response?.code == 401) onAuthRejected()
            scheduleReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (g != generation) return // 旧连接被 cancel 触发的异步关闭：忽略
            connected = false
            connecting = false
            onState(false)
            scheduleReconnect()
        }
    }

    /** 应用层心跳：连接期间每 25s 发送一次 ping。 */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            // The loop exits once the connection drops. The next onOpen starts a replacement.
            while (isActive && !stopped && connected) {
                delay(25_000)
                if (!connected || stopped) break
                runCatching { socket?.send("""{"type":"ping"}""") }
            }
        }
    }

    /** 连接看门狗：每 15s 检查一次；未连接且距上次建连超过 20s → 重连；连着但 75s 没任何入站流量 → 当作假死重建。 */
    private fun startWatchdog() {
        // Keeps a single watchdog even if start() is called again.
        if (watchdogJob?.isActive == true) return
        watchdogJob = scope.launch {
            while (isActive && !stopped) {
                delay(15_000)
                if (stopped) break
                val now = System.currentTimeMillis()
                if (!connected) {
                    // For example, if an attempt at t=0 never opens, the tick at 15s does nothing
                    // (15000 ≤ 20000) and the tick at 30s forces a reconnect.
                    if (now - lastConnectAt > 20_000) forceReconnect()
                } else if (now - lastInboundAt > 75_000) {
                    forceReconnect()
                }
            }
        }
    }

    /** 未连接时立即重连，不等看门狗。 */
    fun ensureConnected() {
        synchronized(lock) {
            if (stopped || connected || connecting) return
            retry = 0
            reconnectJob?.cancel()
            connect()
        }
    }

    private fun forceReconnect() {
        synchronized(lock) {
            if (stopped) return
            connected = false
            retry = 0
            generation++ // 令旧连接的异步回调失效，避免它们也排一次重连
            runCatching { socket?.cancel() }
            socket = null
            reconnectJob?.cancel()
            connect()
        }
    }

    private fun scheduleReconnect() {
        if (stopped) return
        synchronized(lock) {
            if (stopped) return
            reconnectJob?.cancel()
            // 指数退避：1/2/4/8/16s，上限 30s。
            val delayMs = (1000L shl minOf(retry, 5)).coerceAtMost(30_000L)
            retry++
            reconnectJob = scope.launch {
                delay(delayMs)
                if (!stopped) connect()
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    fun stop() {
        // Setting the flags before taking the lock lets running loops and pending connects see the
        // stop at once.
        stopped = true
        connected = false
        synchronized(lock) {
            generation++ // 令所有进行中连接的异步回调失效
            stopHeartbeat()
            watchdogJob?.cancel(); watchdogJob = null
            reconnectJob?.cancel(); reconnectJob = null
            runCatching { socket?.close(1000, "bye") }
            socket = null
        }
        onState(false)
        // Cancelling the scope ends all remaining coroutines, so this client cannot be started
        // again.
        scope.cancel()
    }
}
