// A stand-in, in memory, for the chat app's server, for runs and tests on loopback.
// StubServer: starts Javalin on loopback with the REST API under /api, the WebSocket at /ws, uploads
// served from /uploads, and the envelope {"ok":true,"data":...} / {"ok":false,"error":{code,message}}.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.HandlerType
import io.javalin.websocket.WsContext
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class StubServer private constructor(val store: Store, private val host: String) {
    private val hub = Hub()
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "stub-server-timer").apply { isDaemon = true }
    }
    private val app: Javalin = Javalin.create { cfg ->
        cfg.showJavalinBanner = false
        cfg.startupWatcherEnabled = false
        cfg.http.maxRequestSize = MAX_UPLOAD_BYTES + 1_000_000
        cfg.jetty.multipartConfig.maxFileSize(MAX_UPLOAD_BYTES + 1_000_000, io.javalin.config.SizeUnit.BYTES)
        cfg.jetty.multipartConfig.maxTotalRequestSize(MAX_UPLOAD_BYTES + 2_000_000, io.javalin.config.SizeUnit.BYTES)
        cfg.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofMinutes(5) }
    }

    val port: Int get() = app.port()
    val apiBase: String get() = "http://$host:$port/api"
    val wsUrl: String get() = "ws://$host:$port/ws"

    private fun startOn(port: Int): StubServer {
        store.pushFn = { uid, type, data -> hub.send(uid, type, data) }
        store.onlineFn = { uid -> hub.online(uid) }
        store.schedule = { delayMs, task -> scheduler.schedule({ runCatching { synchronized(store) { task() } } }, delayMs, TimeUnit.MILLISECONDS) }
        installBasics()
        val routes = Routes(app, store)
        routes.authRoutes()
        routes.socialRoutes()
        routes.chatRoutes()
        routes.groupRoutes()
        routes.walletRoutes()
        installWebSocket()
        app.start(host, port)
        store.origin = "http://$host:${app.port()}"
        scheduler.scheduleAtFixedRate({ hub.pingAll() }, 25, 25, TimeUnit.SECONDS)
        return this
    }

    fun stop() {
        runCatching { hub.closeAll() }
        runCatching { app.stop() }
        scheduler.shutdownNow()
        hub.shutdown()
    }

    private fun installBasics() {
        app.head("/api") { it.status(200) }
        app.head("/api/") { it.status(200) }
        app.get("/api") { it.sendJson(obj("ok" to true)) }
        app.get("/api/") { it.sendJson(obj("ok" to true)) }
        app.get("/api/health") { it.sendJson(obj("ok" to true)) }
        app.get("/uploads/{name}") { ctx ->
            val up = synchronized(store) { store.uploads[ctx.pathParam("name")] }
            if (up == null) {
                ctx.status(404).sendJson(errorBody("NOT_FOUND", "文件不存在"))
            } else {
                ctx.contentType(up.contentType).header("Cache-Control", "public, max-age=86400").result(up.bytes)
            }
        }
        app.head("/uploads/{name}") { ctx ->
            val up = synchronized(store) { store.uploads[ctx.pathParam("name")] }
            if (up == null) ctx.status(404) else ctx.contentType(up.contentType).header("Content-Length", up.bytes.size.toString())
        }
        app.get("/pay/{no}") { ctx ->
            ctx.contentType("text/plain; charset=utf-8")
                .result("本地测试服务的支付页：订单 ${ctx.pathParam("no")} 不会在此支付，只有测试代码可以将其标记为已支付。")
        }
        app.exception(ApiError::class.java) { e, ctx -> ctx.status(e.status).sendJson(errorBody(e.code, e.message)) }
        app.exception(Exception::class.java) { e, ctx ->
            System.err.println("stub-server: ${ctx.method()} ${ctx.path()} failed: $e")
            e.printStackTrace()
            ctx.status(500).sendJson(errorBody("INTERNAL", "服务器内部错误"))
        }
        app.error(404) { ctx -> if (ctx.result()?.startsWith("{") != true) ctx.sendJson(errorBody("NOT_FOUND", "接口不存在")) }
        app.error(405) { ctx -> if (ctx.result()?.startsWith("{") != true) ctx.sendJson(errorBody("NOT_FOUND", "接口不存在")) }
    }

    private fun Context.sendJson(value: Any) {
        contentType("application/json; charset=utf-8").result(gson.toJson(value))
    }

    private fun installWebSocket() {
        app.wsBeforeUpgrade("/ws") { ctx ->
            val token = ctx.queryParam("token").orEmpty()
            val uid = synchronized(store) { store.tokens[token]?.takeIf { !it.revoked && it.expiresAt > store.now() }?.userId }
            val u = uid?.let { synchronized(store) { store.users[it] } }
            if (u == null || u.deleted) throw ApiError("UNAUTHORIZED", "登录已过期，请重新登录")
        }
        app.ws("/ws") { ws ->
            ws.onConnect { ctx ->
                val token = ctx.queryParam("token").orEmpty()
                val uid = synchronized(store) { store.tokens[token]?.userId }
                if (uid == null) {
                    ctx.closeSession(4401, "unauthorized")
                } else {
                    ctx.attribute("uid", uid)
                    ctx.session.idleTimeout = Duration.ofMinutes(5)
                    hub.add(uid, ctx)
                    hub.sendTo(ctx, gson.toJson(obj("type" to "ready", "data" to obj("userId" to uid))))
                }
            }
            ws.onMessage { ctx ->
                val text = ctx.message()
                val type = runCatching { JsonParser.parseString(text).asJsonObject.get("type")?.asString }.getOrNull()
                if (type == "ping") hub.sendTo(ctx, "{\"type\":\"pong\"}")
            }
            ws.onClose { ctx -> ctx.attribute<Long>("uid")?.let { hub.remove(it, ctx) } }
            ws.onError { ctx -> ctx.attribute<Long>("uid")?.let { hub.remove(it, ctx) } }
        }
    }

    /** The user's open WebSocket sessions; frames go out in order on one sender thread. */
    private class Hub {
        private val sessions = ConcurrentHashMap<Long, CopyOnWriteArraySet<WsContext>>()
        private val sender = Executors.newSingleThreadExecutor { r -> Thread(r, "stub-server-ws").apply { isDaemon = true } }

        fun add(uid: Long, ctx: WsContext) { sessions.computeIfAbsent(uid) { CopyOnWriteArraySet() }.add(ctx) }
        fun remove(uid: Long, ctx: WsContext) { sessions[uid]?.remove(ctx) }
        fun online(uid: Long): Boolean = sessions[uid]?.any { it.session.isOpen } == true

        fun send(uid: Long, type: String, data: Any?) {
            val targets = sessions[uid]?.toList().orEmpty()
            if (targets.isEmpty()) return
            val text = gson.toJson(obj("type" to type, "data" to (data ?: obj())))
            targets.forEach { sendTo(it, text) }
        }

        fun sendTo(ctx: WsContext, text: String) {
            runCatching { sender.execute { runCatching { if (ctx.session.isOpen) ctx.send(text) } } }
        }

        fun pingAll() { sessions.values.flatten().forEach { sendTo(it, "{\"type\":\"ping\"}") } }
        fun closeAll() { sessions.values.flatten().forEach { runCatching { it.closeSession(1001, "server stopping") } } }
        fun shutdown() { sender.shutdownNow() }
    }

    companion object {
        const val MAX_UPLOAD_BYTES = 50L * 1024 * 1024

        /** Starts a stand-in server on [host]:[port] (0 = any free port) with a fresh in-memory store. */
        @JvmStatic @JvmOverloads
        fun start(port: Int = 0, host: String = "127.0.0.1"): StubServer = StubServer(Store(), host).startOn(port)

        fun errorBody(code: String, message: String): Map<String, Any?> =
            obj("ok" to false, "error" to obj("code" to code, "message" to message))
    }
}

/** Who may call a route: anyone, a signed-in user who is not banned, or also a banned one. */
enum class Access { PUBLIC, USER, BANNED_OK }

/** One API request: its context, the parsed JSON body and the signed-in user. */
class Req(val ctx: Context, val store: Store, private val caller: User?) {
    val me: User get() = caller ?: fail("UNAUTHORIZED", "请先登录")
    val body: JsonObject by lazy {
        val raw = runCatching { ctx.body() }.getOrDefault("")
        if (raw.isBlank()) JsonObject()
        else runCatching { JsonParser.parseString(raw) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: fail("INVALID_INPUT", "请求格式不正确")
    }

    fun path(name: String): Long = ctx.pathParam(name).toLongOrNull() ?: fail("NOT_FOUND", "内容不存在或已删除")
    fun qLong(name: String): Long? = ctx.queryParam(name)?.trim()?.toLongOrNull()
    fun qInt(name: String, def: Int): Int = ctx.queryParam(name)?.trim()?.toIntOrNull() ?: def
    fun qStr(name: String): String? = ctx.queryParam(name)

    private fun el(key: String): JsonElement? = body.get(key)?.takeUnless { it.isJsonNull }
    fun str(key: String): String? = el(key)?.takeIf { it.isJsonPrimitive }?.asString
    fun long(key: String): Long? = runCatching { el(key)?.asLong }.getOrNull()
    fun int(key: String): Int? = runCatching { el(key)?.asInt }.getOrNull()
    fun bool(key: String): Boolean? = el(key)?.takeIf { it.isJsonPrimitive }?.let { p ->
        val prim = p.asJsonPrimitive
        when {
            prim.isBoolean -> prim.asBoolean
            prim.isNumber -> prim.asInt != 0
            else -> prim.asString.equals("true", true) || prim.asString == "1"
        }
    }
    fun longs(key: String): List<Long>? = (el(key) as? JsonArray)?.mapNotNull { runCatching { it.asLong }.getOrNull() }
    fun strs(key: String): List<String>? = (el(key) as? JsonArray)?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString }
    fun jobj(key: String): JsonObject? = el(key)?.takeIf { it.isJsonObject }?.asJsonObject
}

class Routes(val app: Javalin, val store: Store) {
    /**
     * Adds one API route under /api. The handler runs under the store's lock; its result becomes
     * "data" (null or Unit gives {"ok":true}).
     */
    fun route(method: HandlerType, path: String, access: Access = Access.USER, handler: Req.() -> Any?) {
        app.addHttpHandler(method, "/api/$path") { ctx ->
            val result = synchronized(store) {
                val user = if (access == Access.PUBLIC) null else authenticate(ctx, access == Access.BANNED_OK)
                Req(ctx, store, user).handler()
            }
            val env = obj("ok" to true)
            if (result != null && result != Unit) env["data"] = result
            ctx.contentType("application/json; charset=utf-8").result(gson.toJson(env))
        }
    }

    fun get(path: String, access: Access = Access.USER, h: Req.() -> Any?) = route(HandlerType.GET, path, access, h)
    fun post(path: String, access: Access = Access.USER, h: Req.() -> Any?) = route(HandlerType.POST, path, access, h)
    fun patch(path: String, access: Access = Access.USER, h: Req.() -> Any?) = route(HandlerType.PATCH, path, access, h)
    fun put(path: String, access: Access = Access.USER, h: Req.() -> Any?) = route(HandlerType.PUT, path, access, h)
    fun delete(path: String, access: Access = Access.USER, h: Req.() -> Any?) = route(HandlerType.DELETE, path, access, h)

    private fun authenticate(ctx: Context, allowBanned: Boolean): User {
        val token = bearer(ctx) ?: fail("UNAUTHORIZED", "请先登录")
        val t = store.tokens[token] ?: fail("INVALID_TOKEN", "登录已失效，请重新登录")
        val u = store.users[t.userId] ?: fail("INVALID_TOKEN", "登录已失效，请重新登录")
        if (u.deleted) fail("ACCOUNT_DELETED", "账号已注销")
        if (t.revoked) fail("UNAUTHORIZED", "登录已失效，请重新登录")
        if (t.expiresAt <= store.now()) fail("TOKEN_EXPIRED", "登录已过期，请重新登录")
        if (u.banned && !allowBanned) fail("ACCOUNT_BANNED", "账号已被禁用：${u.banReason}")
        return u
    }

    companion object {
        fun bearer(ctx: Context): String? =
            ctx.header("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()?.ifBlank { null }
    }
}

/** Starts the stand-in on the port given as the first argument, or STUB_PORT, or 8080, and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull()
        ?: System.getProperty("STUB_PORT")?.toIntOrNull()
        ?: System.getenv("STUB_PORT")?.toIntOrNull()
        ?: 8080
    val server = StubServer.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("chat stub server (in memory, loopback only)")
    println("  API base:  ${server.apiBase}")
    println("  WebSocket: ${server.wsUrl}")
    System.out.flush()
    Thread.currentThread().join()
}
