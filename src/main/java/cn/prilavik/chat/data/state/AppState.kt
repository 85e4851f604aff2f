/*
 * Holds the live state of the signed-in account and routes server push frames into it. A session
 * is keyed by a token. startSession stores the token as activeToken, opens a WsClient and launches
 * a refresh, and stopSession tears all of that down. isCurrent checks a captured token against
 * both activeToken and the stored token, so work launched for an old session drops its results
 * after a logout or switch. Socket frames go through handleWs, which parses the JSON envelope and
 * dispatches on its type to handlers that update the chat store, call manager and badge flows, and
 * emit AppEvent values on events. Everything runs in one supervisor scope on the main dispatcher.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.BuildConfig
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.api.CallDto
import cn.prilavik.chat.data.api.ConversationDto
import cn.prilavik.chat.data.api.MessageDto
import cn.prilavik.chat.data.api.NoticeDto
import cn.prilavik.chat.data.api.RequestDto
import cn.prilavik.chat.data.api.SfuDto
import cn.prilavik.chat.data.api.UserDto
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Call
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.ws.WsClient
import cn.prilavik.chat.notify.MessageService
import cn.prilavik.chat.notify.Notifier
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 全局实时状态：WebSocket、好友/通知徽标、会话、通话信令与事件分发。 */
class AppState(internal val container: AppContainer) {
    companion object {
        private const val TAG = "AppState"
        /**
         * Minimum gap between background auth probes: revalidateSessionInBackground skips a call
         * made within 30 000 ms of the previous launch unless it is forced.
         */
        private const val AUTH_PROBE_INTERVAL_MS = 30_000L
        /**
         * Actions that count as group notices in isGroupNotice; a notice with any other non-blank
         * action is not a group notice, whatever its type.
         */
        private val GroupNoticeActions = setOf(
            "join_request", "join_approved", "join_rejected", "member_joined", "member_removed",
            "member_left", "admin_granted", "admin_revoked", "owner_transferred", "group_disbanded",
        )
    }
    /**
     * Main.immediate runs launched work at once when already on the main thread, and SupervisorJob
     * keeps one failed child from cancelling the rest; plain vars like activeToken are changed
     * from coroutines of this main-thread scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val gson = Gson()
    /**
     * Socket client of the current session, or null when none is open; replaced by startWs and
     * cleared by stopWs.
     */
    internal var ws: WsClient? = null
    /**
     * Started-but-not-stopped activity count; foreground is true whenever it is above zero.
     */
    private var activityCount = 0
    /**
     * Volatile so a read on another thread sees the latest value; it decides whether incoming
     * calls and messages raise system notifications.
     */
    @Volatile
    var foreground = false
        private set
    /**
     * Token the running session was started with; null means no session, which makes isCurrent
     * false for every token.
     */
    internal var activeToken: String? = null
    /** The account whose session [activeToken] belongs to. */
    private var activeUserId = 0L
    /**
     * Startup prewarm-and-refresh job; cancelled on each restart and by stopSession.
     */
    private var refreshJob: Job? = null
    /**
     * While this job is active, further revalidateSessionInBackground calls return without
     * launching another probe.
     */
    private var authProbeJob: Job? = null
    /**
     * Wall-clock millis of the last launched auth probe, used for the 30 s throttle.
     */
    internal var lastAuthProbeAt = 0L
    /** 切换账号期间为 true：token / 封禁监听跳过，由切换流程自己启停会话。 */
    internal var switchingAccount = false

    /**
     * Written by the socket callback only while its session is current; stopWs resets it to false.
     */
    internal val _wsConnected = MutableStateFlow(false)
    val wsConnected = _wsConnected.asStateFlow()
    /**
     * Cleared when the socket connects, and a full refresh runs if it was set at that moment.
     */
    internal val _networkDown = MutableStateFlow(false)
    val networkDown = _networkDown.asStateFlow()
    private var networkProbeJob: Job? = null

    /**
     * Count of incoming friend requests whose status is pending.
     */
    private val _pendingFriendRequests = MutableStateFlow(0)
    val pendingFriendRequests = _pendingFriendRequests.asStateFlow()
    /**
     * The three notice counts come from the same fetched page; the group and system counts are
     * subsets of the unread count.
     */
    private val _unreadNotices = MutableStateFlow(0)
    val unreadNotices = _unreadNotices.asStateFlow()
    private val _unreadGroupNotices = MutableStateFlow(0)
    val unreadGroupNotices = _unreadGroupNotices.asStateFlow()
    private val _unreadSystemNotices = MutableStateFlow(0)
    val unreadSystemNotices = _unreadSystemNotices.asStateFlow()
    /**
     * Collector job feeding _peerReads; cancelled on account reset and session stop, and restarted
     * by loadPeerReads.
     */
    private var readStatesJob: Job? = null
    /**
     * Filled by PeerReadsCollector and emptied on account reset, so read marks never cross
     * accounts.
     */
    internal val _peerReads = MutableStateFlow<Map<Long, Long>>(emptyMap())
    val peerReads = _peerReads.asStateFlow()
    /**
     * Open conversation; together with foreground it makes handleNewMessage mark messages read
     * instead of counting them unread or notifying.
     */
    private val _currentConversationId = MutableStateFlow<Long?>(null)
    val currentConversationId = _currentConversationId.asStateFlow()
    /**
     * One-shot navigation targets: set by the set calls, cleared by the consume calls or by
     * clearPendingNavigation on logout and account reset.
     */
    private val _pendingChatId = MutableStateFlow<Long?>(null)
    val pendingChatId = _pendingChatId.asStateFlow()
    private val _pendingRoute = MutableStateFlow<PendingTarget?>(null)
    val pendingRoute = _pendingRoute.asStateFlow()
    // 搜索命中跳转后待定位/高亮的消息（聊天页消费一次后清空）
    private val _pendingMessage = MutableStateFlow<PendingMessage?>(null)
    val pendingMessage = _pendingMessage.asStateFlow()
    /**
     * Lit by a moment.new push and cleared by clearMomentDot or clearPendingNavigation.
     */
    private val _momentDot = MutableStateFlow(false)
    val momentDot = _momentDot.asStateFlow()
    /**
     * Incremented per moment.notification push, replaced by the server count in
     * refreshMomentNotifications, and zeroed after marking read.
     */
    private val _momentNotificationUnread = MutableStateFlow(0)
    val momentNotificationUnread = _momentNotificationUnread.asStateFlow()
    /**
     * VIP level number to trimmed display name, taken from the public config.
     */
    private val _vipLevelNames = MutableStateFlow<Map<Int, String>>(emptyMap())
    val vipLevelNames = _vipLevelNames.asStateFlow()

    /**
     * The 64 extra buffer slots let emit return without suspending while collectors lag; with no
     * collector, emitted events are dropped because nothing is replayed.
     */
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 64)
    val events = _events.asSharedFlow()

    val user = container.session.userFlow
    /** 当前登录用户 id，未登录为 0。 */
    val uid: Long get() = container.session.currentUserId
    val notificationsEnabled = container.session.notificationsFlow
    val accounts = container.session.accountsFlow

    val incomingCall = container.calls.incomingCall
    val activeCall = container.calls.activeCall
    val callState = container.calls.callState

    /** 当前账号的可见会话列表（Eagerly 预启动；切换账号时 flatMapLatest 自动换为对应数据库投影）。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    val conversations: StateFlow<List<Conversation>> = container.session.userFlow
        .map { it?.id ?: 0L }
        .distinctUntilChanged()
        .flatMapLatest { uid -> container.chat.observeConversations(uid) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Queues account switches so two of them never interleave.
     */
    private val switchMutex = Mutex()

    /**
     * These collectors live as long as scope. stopSession never cancels them, so they keep
     * following token, ban and user changes across logins.
     */
    init {
        // 跟随当前 token 启停会话（TokenWatcher.kt）；切换账号期间跳过。
        scope.launch { watchTokens() }
        // 跟随封禁态启停会话（BanWatcher.kt）。
        scope.launch { watchBans() }
        // 启动期会话校验（SessionProbe.kt）。
        scope.launch { sessionProbe() }
        // 切换用户后刷新本地会话。
        scope.launch { container.session.userFlow.map { it?.id ?: -1L }.distinctUntilChanged().collectLatest { uid -> if (uid > 0L) runCatching { container.chat.fetchConversations() } } }
        // 会话需要补拉时静默刷新。
        scope.launch { container.chat.backfillTrigger.collect { if (activeToken != null) runCatching { refreshConversations() } } }
    }

    /**
     * Counts a started activity, runs the throttled auth probe, and if a session exists but the
     * socket is down, nudges a reconnect and starts the reachability probe.
     */
    fun onActivityStarted() {
        // Read before the increment, so it is true only for a count going from 0 to 1; a count
        // going from 1 to 2 gives false.
        val wasFullyStopped = activityCount == 0
        activityCount += 1
        foreground = activityCount > 0
        revalidateSessionInBackground()
        val token = container.session.token
        // There is nothing to reconnect without both a stored token and a started session.
        if (token.isBlank() || activeToken == null) return
        if (!_wsConnected.value) {
            ws?.ensureConnected()
            startNetworkProbe(token)
        }
        // 从无可见页面回到前台时对账进行中的通话。
        if (wasFullyStopped) container.calls.reconcileActiveCalls()
    }

    /**
     * maxOf keeps the count at zero if stops ever outnumber starts.
     */
    fun onActivityStopped() { activityCount = maxOf(0, activityCount - 1); foreground = activityCount > 0 }

    /**
     * Launches at most one auth check per 30 s, or immediately with force, and skips it when
     * signed out, banned or while a check is still running.
     */
    internal fun revalidateSessionInBackground(force: Boolean = false) {
        val token = container.session.token
        if (token.isBlank() || container.session.user?.isBanned == true || authProbeJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // Example: last probe at 100 000 and now 120 000 gives a 20 000 ms gap, below 30 000, so
        // nothing launches unless force is set.
        if (!force && now - lastAuthProbeAt < AUTH_PROBE_INTERVAL_MS) return
        // Stamped before launching, so a probe that fails still counts toward the throttle.
        lastAuthProbeAt = now
        authProbeJob = scope.launch {
            try {
                revalidateSessionInBackground(token)
            } catch (error: CancellationException) {
                // Rethrown so cancelling the job is not handled as a probe result.
                throw error
            } catch (error: ApiException) {
                // 只有服务端明确判定登录态失效（HTTP 401）才清除会话；限流或网关错误不算失效。
                if (error.httpStatus == 401 && token == container.session.token && isCurrent(token)) {
                    container.session.logout()
                    clearPendingNavigation()
                    // 登录态已失效，不再重连。
                    stopWs()
                }
            } catch (error: Exception) {
                // 网络问题不影响本地会话。
            }
        }
    }

    /**
     * A blank token stops the session instead, and a banned user is left with no active token;
     * otherwise the message service, peer-read collector, socket and startup refresh all start for
     * this token.
     */
    internal fun startSession(token: String) {
        if (token.isBlank()) return stopSession()
        // Closes any previous socket first, so two clients never run side by side.
        stopWs()
        // 切换账号时立即清空上一账号的派生状态并停止旧流，防归属错乱与占用新账号。
        // The first session of a process has nothing to clear, and keeps the link or notification it was started
        // for; a refreshed token of the same account is no switch either.
        val userId = container.session.currentUserId
        // Example: activeUserId 5 and userId 7 clear the old state; 5 and 5 (refreshed token), or
        // either id being 0, keep it.
        if (activeToken != null && activeUserId != 0L && userId != 0L && activeUserId != userId) resetAccountScopedState()
        // A banned user gets no socket or refresh, and the null activeToken makes isCurrent false
        // for any earlier work.
        if (container.session.user?.isBanned == true) {
            activeToken = null
            return
        }
        activeToken = token
        // An id of 0 (user not loaded yet) keeps the previous activeUserId for the next
        // comparison.
        if (userId != 0L) activeUserId = userId
        MessageService.start(container.appContext)
        loadPeerReads(token)
        startWs(token)
        // Cancels a refresh left from an earlier start, so only one startup refresh runs.
        refreshJob?.cancel()
        refreshJob = scope.launch {
            // prewarm runs before refreshAll. Each step fails on its own without stopping the next
            // one.
            step(token) { container.bootstrap.prewarm() }
            refreshAll(token)
        }
        container.calls.reconcileActiveCalls()
    }

    /**
     * Clearing activeToken first makes isCurrent false, so callbacks and steps of the old session
     * stop writing state while teardown proceeds.
     */
    internal fun stopSession() {
        // With no session started (a blank token before the stored one loads) there is nothing to clear, and the
        // link or notification the process was started for is kept.
        val hadSession = activeToken != null
        activeToken = null
        activeUserId = 0L
        MessageService.stop(container.appContext)
        readStatesJob?.cancel()
        readStatesJob = null
        refreshJob?.cancel()
        refreshJob = null
        stopWs()
        container.calls.reset()
        if (hadSession) resetAccountScopedState()
    }

    /**
     * Both must match: activeToken catches a stopped or restarted session, and the stored token
     * catches a logout or switch that has not restarted the session yet.
     */
    internal fun isCurrent(token: String): Boolean = token == activeToken && token == container.session.token

    /**
     * Clears every per-account badge, read mark, open conversation and navigation target, so
     * nothing carries over to another account.
     */
    private fun resetAccountScopedState() {
        readStatesJob?.cancel()
        readStatesJob = null
        _peerReads.value = emptyMap()
        _pendingFriendRequests.value = 0
        _unreadNotices.value = 0
        _unreadGroupNotices.value = 0
        _unreadSystemNotices.value = 0
        _currentConversationId.value = null
        clearPendingNavigation()
        _vipLevelNames.value = emptyMap()
    }

    /**
     * Also zeroes both moment indicators, so logout and account reset leave no moment badges
     * behind.
     */
    internal fun clearPendingNavigation() {
        _pendingChatId.value = null
        _pendingRoute.value = null
        _pendingMessage.value = null
        _momentNotificationUnread.value = 0
        _momentDot.value = false
    }

    /**
     * Every callback of the new client goes through guardedLifecycle, so a socket left from an
     * older session cannot write state.
     */
    private fun startWs(sessionToken: String) {
        // Runs block only while sessionToken is still the current session.
        fun guardedLifecycle(block: () -> Unit) { if (isCurrent(sessionToken)) block() }
        // The token supplier reads the stored token at call time. The fourth callback stops the
        // session when the token is blank, or else forces an auth probe and resyncs. The fifth
        // (handshake rejected) refreshes the token, then reconnects if the session is unchanged.
        val client =
            WsClient(
                { container.session.token },
                { text -> guardedLifecycle { scope.launch { startWsHandle(text, sessionToken) } } },
                { connected ->
                    guardedLifecycle {
                        _wsConnected.value = connected
                        if (connected) {
                            // 收到任意帧即确认网络恢复：停探测、关提示条（含经探测链路恢复的情形），并补拉错过的变更。
                            val wasDown = _networkDown.value
                            _networkDown.value = false
                            stopNetworkProbe()
                            // Only a reconnect after a reported outage triggers the full refresh;
                            // an ordinary reconnect does not.
                            if (wasDown) scope.launch { refreshAll() }
                        } else {
                            // 连接断开时启动独立的可达性探测，不参与 WebSocket 重连调度。
                            startNetworkProbe(sessionToken)
                        }
                    }
                },
                { guardedLifecycle { scope.launch { if (container.session.token.isBlank()) stopSession() else { startWsRevalidate(); startWsResync(sessionToken) } } } },
                { guardedLifecycle { scope.launch { runCatching { startWsRefresh(sessionToken) } } } },
            )
        // Started, then stored, so stopWs later stops whatever ws holds.
        client.start()
        ws = client
    }

    /**
     * Stops the probe first, then the client, and resets both flags so no offline banner outlives
     * the session.
     */
    private fun stopWs() { stopNetworkProbe(); ws?.stop(); ws = null; _wsConnected.value = false; _networkDown.value = false }
    /**
     * At most one probe loop runs at a time (startNetworkProbe.kt): every 5 s in the foreground or
     * 30 s in the background, while the session is current and the socket is down, the banner
     * follows reachability and a reconnect is nudged. The loop ends once connected.
     */
    private fun startNetworkProbe(sessionToken: String) { if (networkProbeJob?.isActive == true) return; networkProbeJob = scope.launch { startNetworkProbe(this, sessionToken) } }
    /**
     * Cancelling this job is how a connect or a teardown ends probing.
     */
    private fun stopNetworkProbe() { networkProbeJob?.cancel(); networkProbeJob = null }
    /**
     * Builds a fresh client with 1.5 s timeouts and sends a HEAD request to the API base; only a
     * 2xx answer gives true, redirects are not followed so a 3xx gives false, any other error
     * gives false, and cancellation propagates.
     */
    internal suspend fun probeReachable(): Boolean = withContext(Dispatchers.IO) {
        // 以短超时的 HEAD 请求探测服务端是否可达。
        try { okhttp3.OkHttpClient.Builder().followRedirects(false).connectTimeout(1500, TimeUnit.MILLISECONDS).readTimeout(1500, TimeUnit.MILLISECONDS).writeTimeout(1500, TimeUnit.MILLISECONDS).build().newCall(okhttp3.Request.Builder().url(BuildConfig.API_BASE).head().build()).execute().use { it.isSuccessful } } catch (error: CancellationException) { throw error } catch (_: Exception) { false }
    }

    /**
     * Restarts the peer-read collector bound to this session token.
     */
    private fun loadPeerReads(sessionToken: String) {
        readStatesJob?.cancel()
        readStatesJob =
            scope.launch {
                container.chat.observePeerReads().collect(PeerReadsCollector(this@AppState, sessionToken))
            }
    }

    suspend fun refreshConversations() { container.chat.fetchConversations() }

    suspend fun markAllConversationsRead() { container.chat.markAllRead() }

    /**
     * Fetch errors leave the badge unchanged, and a result that arrives after the session changed
     * is discarded.
     */
    suspend fun refreshFriendBadges() {
        val token = container.session.token
        if (token.isBlank() || container.session.user?.isBanned == true) return
        // The token is captured before the suspending fetch so the result can be checked against
        // the session still running afterwards.
        val result = try {
            container.social.friendRequests()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return
        }
        try {
            // Example: incoming statuses pending, accepted, pending give a badge of 2.
            if (isCurrent(token)) _pendingFriendRequests.value = result.incoming.count { it.status == "pending" }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    /**
     * All three counts come only from the single page fetched here; unread notices outside that
     * page are not counted.
     */
    suspend fun refreshNoticeBadge() {
        val token = container.session.token
        if (token.isBlank() || container.session.user?.isBanned == true) return
        val result = try {
            container.social.notices(null, 50)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return
        }
        try {
            if (isCurrent(token)) {
                _unreadNotices.value = result.notices.count { !it.isRead }
                _unreadGroupNotices.value = result.notices.count { !it.isRead && it.isGroupNotice() }
                // Example: an unread system notice raises the unread and system counts; an unread
                // notice with action join_request raises the unread and group counts.
                _unreadSystemNotices.value = result.notices.count { !it.isRead && it.type == "system" }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    /**
     * A failed config fetch keeps the previous map; otherwise levels 0 and below and blank names
     * are dropped, e.g. level 1 named " Gold " and level 2 with a blank name give {1 to Gold}.
     */
    suspend fun refreshVipLevelNames() {
        val config = runCatching { container.auth.publicConfig() }.getOrNull() ?: return
        _vipLevelNames.value =
            config.vipLevels
                .filter { it.level > 0 && it.name.isNotBlank() }
                .associate { it.level to it.name.trim() }
    }

    /**
     * Uses whatever token is stored now; it does nothing unless that token is the current session.
     */
    suspend fun refreshAll() { refreshAll(container.session.token) }

    /**
     * Runs each refresh in this order through step, so one failure does not stop the rest and a
     * session change skips the remaining steps; Resync is emitted only if the session is still
     * current.
     */
    internal suspend fun refreshAll(sessionToken: String) {
        if (!isCurrent(sessionToken)) return
        step(sessionToken) { container.chat.fetchConversations() }
        step(sessionToken) { container.chat.backfillThreads(container.session.currentUserId) }
        step(sessionToken) { refreshFriendBadges() }
        step(sessionToken) { refreshNoticeBadge() }
        step(sessionToken) { refreshMomentNotifications() }
        step(sessionToken) { refreshVipLevelNames() }
        step(sessionToken) { container.bootstrap.refresh() }
        step(sessionToken) { container.catalog.refresh() }
        if (isCurrent(sessionToken)) _events.emit(AppEvent.Resync)
    }

    /**
     * Same shape as refreshAll but without VIP names and catalog, plus recovery of calls missed
     * while the socket was down.
     */
    internal suspend fun resync(sessionToken: String) {
        if (!isCurrent(sessionToken)) return
        step(sessionToken) { container.chat.fetchConversations() }
        step(sessionToken) { container.chat.backfillThreads(container.session.currentUserId) }
        step(sessionToken) { refreshFriendBadges() }
        step(sessionToken) { refreshNoticeBadge() }
        step(sessionToken) { refreshMomentNotifications() }
        step(sessionToken) { container.bootstrap.refresh() }
        // 补拉 WS 断开期间错过的来电（resyncPendingCalls.kt）。
        step(sessionToken) { resyncPendingCalls() }
        if (isCurrent(sessionToken)) _events.emit(AppEvent.Resync)
    }

    /**
     * Skips block when the session changed, swallows ordinary failures, and rethrows cancellation
     * so jobs can still stop.
     */
    private suspend fun step(sessionToken: String, block: suspend () -> Unit) {
        if (!isCurrent(sessionToken)) return
        try { block() } catch (c: CancellationException) { throw c } catch (_: Exception) {}
    }

    /** 进入会话：记录当前会话（用于未读/通知抑制）并拉取消息。 */
    fun enterConversation(id: Long) {
        // Set before fetching, so a message arriving meanwhile already counts as seen in the open
        // conversation.
        _currentConversationId.value = id
        // 进入会话即清掉该会话残留的系统通知。
        runCatching { Notifier.cancelMessage(container.appContext, id) }
        scope.launch {
            runCatching {
                // An unknown id first pulls the conversation list so it is known locally before
                // its messages are loaded; any failure is ignored.
                if (!container.chat.hasConversation(id)) {
                    container.chat.fetchConversations()
                }
                container.chat.fetchMessages(id, null)
            }
        }
    }

    /**
     * Clears only when id is still the current one, so leaving an old screen after entering a new
     * one keeps the newer id.
     */
    fun leaveConversation(id: Long) { if (_currentConversationId.value == id) _currentConversationId.value = null }
    fun setPendingChat(id: Long) { _pendingChatId.value = id }

    fun markNoticeRead(noticeId: Long) {
        // Uses the token stored at launch; step drops the call if that token is no longer the
        // current session.
        scope.launch { step(container.session.token) { container.social.markNoticesRead(listOf(noticeId)) } }
    }

    fun markNoticesRead(noticeIds: Collection<Long>) {
        // Duplicates are removed, and an empty list sends no request.
        val ids = noticeIds.distinct()
        if (ids.isEmpty()) return
        scope.launch { step(container.session.token) { container.social.markNoticesRead(ids) } }
    }

    fun consumePendingChat() { _pendingChatId.value = null }
    fun setPendingRoute(target: PendingTarget) { _pendingRoute.value = target }
    fun consumePendingRoute() { _pendingRoute.value = null }
    /** 由搜索命中跳转：请求进入会话后定位到并高亮该消息。 */
    fun requestMessageHighlight(conversationId: Long, messageId: Long) {
        // Non-positive ids are ignored.
        if (conversationId > 0L && messageId > 0L) _pendingMessage.value = PendingMessage(conversationId, messageId)
    }
    fun consumePendingMessage() { _pendingMessage.value = null }
    fun clearMomentDot() { _momentDot.value = false }
    /**
     * Replaces the moment badge with the server count, keeping the old value on failure or when
     * the session changed meanwhile.
     */
    suspend fun refreshMomentNotifications() {
        val token = container.session.token
        if (token.isBlank() || container.session.user?.isBanned == true) return
        val summary = try { container.moments.notifications() } catch (error: CancellationException) { throw error } catch (_: Exception) { return }
        try { if (isCurrent(token)) _momentNotificationUnread.value = summary.unreadCount } catch (error: CancellationException) { throw error } catch (_: Exception) {}
    }
    suspend fun markMomentNotificationsRead() {
        val token = container.session.token
        if (token.isBlank() || container.session.user?.isBanned == true) return
        try { container.moments.markNotificationsRead() } catch (error: CancellationException) { throw error } catch (_: Exception) { return }
        // The badge is cleared only after the server call succeeded.
        if (isCurrent(token)) _momentNotificationUnread.value = 0
    }

    /** [callServer] = false 只在本地退出（不通知服务端，如封禁页）。 */
    suspend fun logout(clearLocalData: Boolean = true, callServer: Boolean = true) {
        // Captured first; this id's local data is cleared after signing out.
        val userId = container.session.currentUserId
        // callServer false skips the server logout and only clears the local session.
        if (callServer) container.auth.logout() else container.session.logout()
        // Local data is kept when clearLocalData is false or no user was signed in.
        clearPendingNavigation(); if (clearLocalData && userId > 0) container.chat.clearAccount(userId)
    }

    /**
     * Local data is cleared only after deleteAccount returns; if it throws, the exception
     * propagates and nothing is cleared.
     */
    suspend fun deleteAccount(password: String) {
        val userId = container.session.currentUserId
        container.auth.deleteAccount(password)
        if (userId > 0) container.chat.clearAccount(userId)
    }

    /** 在不可取消的上下文中串行切换账号。 */
    suspend fun switchAccount(userId: Long): Boolean {
        // Non-positive ids return false; switching to the current account returns true and does
        // nothing.
        if (userId <= 0 || userId == container.session.currentUserId) return userId > 0
        // The mutex queues concurrent switches, and NonCancellable lets a started switch finish
        // even if the caller is cancelled.
        return switchMutex.withLock { withContext(NonCancellable) { switchAccountBody(userId) } }
    }
    /**
     * The signed-in account and non-positive ids are never removed here.
     */
    suspend fun removeAccount(userId: Long) { if (userId > 0 && userId != container.session.currentUserId) container.session.removeAccount(userId) }

    /**
     * Drops frames that are not a JSON object or lack a non-null type; a missing or non-object
     * data becomes an empty object, and unknown types fall through the when and are ignored.
     */
    internal suspend fun handleWs(text: String, sessionToken: String) {
        if (!isCurrent(sessionToken)) return
        val root = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val type = root["type"]?.takeUnless { it.isJsonNull }?.asString ?: return
        val data = root["data"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        if (!isCurrent(sessionToken)) return
        // Handlers given sessionToken recheck it themselves after suspending; the others rely on
        // the check above.
        when (type) {
            "call.incoming" -> handleCallIncoming(data)
            "call.accepted" -> handleCallAccepted(data)
            "call.rejected" -> handleCallRejected(data)
            "call.ended" -> handleCallEnded(data)
            "call.missed" -> handleCallMissed(data)
            "group.call.started" -> handleGroupCallStarted(data, sessionToken)
            "group.call.ended", "group.meeting.ended" -> handleGroupSessionEnded(data, sessionToken)
            "group.meeting.muted" -> handleGroupMeetingMuted(data)
            "group.meeting.kicked" -> handleGroupMeetingKicked(data)
            "message.new" -> handleNewMessage(data, sessionToken)
            "message.read" -> handleRead(data)
            "message.recalled" -> handleMessageRecalled(data)
            "message.pinned" -> handleMessagePin(data, true)
            "message.unpinned" -> handleMessagePin(data, false)
            "wallet.changed" -> handleWalletChanged(data, sessionToken)
            "user.updated" -> handleUserUpdated(data, sessionToken)
            "message.updated" -> handleMessageUpdated(data)
            "friend.request" -> handleFriendRequest(data)
            "friend.accepted" -> handleFriendAccepted(data)
            "group.created" -> handleGroupCreated(data)
            "group.updated" -> handleGroupUpdated(data)
            "group.member.joined", "group.member.left", "group.member.admin", "group.member.muted", "group.member.updated" -> handleGroupChanged(data)
            "notice.new" -> handleNotice(data)
            "moment.notification" -> handleMomentNotification(data)
            "moment.new" -> handleMoment(data, "new")
            "moment.like" -> handleMoment(data, "like")
            "moment.comment" -> handleMoment(data, "comment")
            "ping", "pong", "ready" -> Unit
        }
    }

    /**
     * Hands the call to the call manager and, while in the background, posts a ringing
     * notification; a missing or unparsable fromUser leaves name and avatar blank.
     */
    private suspend fun handleCallIncoming(data: JsonObject) {
        val call = data.callPayload() ?: return
        val user = data["fromUser"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?.let { runCatching { gson.fromJson(it, UserDto::class.java).toModel() }.getOrNull() }
        container.calls.onIncoming(call, user)
        // 前台由 CallOverlay 接管来电界面；后台发全屏/响铃通知。
        if (!foreground) Notifier.showIncomingCall(container.appContext, call, user?.displayName ?: "", user?.avatar ?: "", call.isVideo)
    }

    private fun handleCallAccepted(data: JsonObject) {
        val call = data.callPayload() ?: return
        // Each call signal handled below first removes any ringing notification, then updates the
        // call manager.
        Notifier.cancelIncomingCall(container.appContext)
        container.calls.onAccepted(call)
    }

    private fun handleCallRejected(data: JsonObject) { data.callPayload()?.let {
        Notifier.cancelIncomingCall(container.appContext)
        container.calls.onRejected(it)
    } }
    private fun handleCallEnded(data: JsonObject) { data.callPayload()?.let {
        Notifier.cancelIncomingCall(container.appContext)
        container.calls.onEnded(it)
    } }
    /**
     * A payload that fails to parse is ignored without touching the notification.
     */
    private fun handleCallMissed(data: JsonObject) {
        val call = data.callPayload() ?: return
        Notifier.cancelIncomingCall(container.appContext)
        container.calls.onMissed(call)
    }

    // 群通话信令 → 补拉会话与入场系统消息 + 发 GroupCallStarted 给 UI 提示“正在群通话中”。
    private suspend fun handleGroupCallStarted(data: JsonObject, sessionToken: String) {
        // Applies the embedded system message, refreshes the list and that conversation's
        // messages, then emits; failures of these store calls do not stop the event.
        if (!isCurrent(sessionToken)) return
        val groupId = data.long("groupId") ?: 0L
        val msgObj = data["message"]?.takeIf { it.isJsonObject }?.asJsonObject
        // With no message object the conversation id is 0, so no message fetch happens.
        val conversationId = msgObj?.long("conversationId") ?: 0L
        if (msgObj != null) {
            val dto = runCatching { gson.fromJson(msgObj, MessageDto::class.java) }.getOrNull()
            if (dto != null) runCatching { container.chat.applyIncoming(dto.toModel(), false) }
        }
        runCatching { container.chat.fetchConversations() }
        if (conversationId > 0) runCatching { container.chat.fetchMessages(conversationId, null) }
        _events.emit(AppEvent.GroupCallStarted(groupId, conversationId))
    }

    private suspend fun handleGroupSessionEnded(data: JsonObject, sessionToken: String) {
        if (!isCurrent(sessionToken)) return
        val groupId = data.long("groupId") ?: 0L
        val msgObj = data["message"]?.takeIf { it.isJsonObject }?.asJsonObject
        // Unlike the start handler, a top-level conversationId is used when the message object has
        // none.
        val conversationId = msgObj?.long("conversationId") ?: data.long("conversationId") ?: 0L
        if (msgObj != null) {
            val dto = runCatching { gson.fromJson(msgObj, MessageDto::class.java) }.getOrNull()
            if (dto != null) runCatching { container.chat.applyIncoming(dto.toModel(), false) }
        }
        runCatching { container.chat.fetchConversations() }
        if (conversationId > 0) runCatching { container.chat.fetchMessages(conversationId, null) }
        _events.emit(AppEvent.GroupSessionEnded(groupId, conversationId))
    }

    private suspend fun handleGroupMeetingMuted(data: JsonObject) {
        // Either key names the target; with neither, the frame is dropped.
        val targetUserId = data.long("userId") ?: data.long("targetUserId") ?: return
        val groupId = data.long("groupId") ?: 0L
        // A missing or null muted field counts as muted.
        val muted = data["muted"]?.takeUnless { it.isJsonNull }?.asBoolean ?: true
        // Only a mute aimed at this user turns the local mic off; an unmute never turns it back on
        // here.
        if (targetUserId == container.session.currentUserId && muted) {
            runCatching { container.meetingRoom.setMic(false) }
        }
        _events.emit(AppEvent.GroupMeetingMuted(groupId, targetUserId, muted))
    }

    private suspend fun handleGroupMeetingKicked(data: JsonObject) {
        val targetUserId = data.long("userId") ?: data.long("targetUserId") ?: return
        val groupId = data.long("groupId") ?: 0L
        // A kick aimed at this user shuts the meeting room down before the event is emitted.
        if (targetUserId == container.session.currentUserId) {
            container.meetingRoom.shutdown()
        }
        _events.emit(AppEvent.GroupMeetingKicked(groupId, targetUserId))
    }

    /**
     * Reads the nested call object and, when it has no sfu, falls back to a top-level sfu object;
     * any parse error yields null.
     */
    private fun JsonObject.callPayload(): Call? {
        val obj = this["call"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return null
        return runCatching {
            val dto = gson.fromJson(obj, CallDto::class.java)
            val sfu = dto.sfu
                ?: this["sfu"]?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.let { gson.fromJson(it, SfuDto::class.java) }
            dto.copy(sfu = sfu).toModel()
        }.getOrNull()
    }
    /**
     * The store update runs before the event, and a failing update still lets the event go out;
     * senderId defaults to 0.
     */
    private suspend fun handleMessageRecalled(data: JsonObject) {
        val conversationId = data.long("conversationId") ?: return
        val messageId = data.long("messageId") ?: return
        val senderId = data.long("senderId") ?: 0L
        runCatching { container.chat.markRecalled(conversationId, messageId, senderId) }
        _events.emit(AppEvent.MessageRecalled(conversationId, messageId, senderId))
    }
    /**
     * No local state changes here; the event alone carries the pin change.
     */
    private suspend fun handleMessagePin(data: JsonObject, pinned: Boolean) {
        val conversationId = data.long("conversationId") ?: return
        val messageId = data.long("messageId") ?: return
        _events.emit(AppEvent.MessagePinChanged(conversationId, messageId, pinned))
    }

    /**
     * Updates only the coin count of the cached user; with no cached user, only the event goes
     * out.
     */
    private suspend fun handleWalletChanged(data: JsonObject, sessionToken: String) {
        if (!isCurrent(sessionToken)) return
        val coins = data.int("coins") ?: return
        container.session.user?.let { container.session.updateUser(it.copy(coins = coins), sessionToken) }
        _events.emit(AppEvent.WalletChanged(coins))
    }

    private suspend fun handleUserUpdated(data: JsonObject, sessionToken: String) {
        if (!isCurrent(sessionToken)) return
        // Accepts a nested user object, or data itself when it has an id and an orangeId or
        // account; anything else is dropped.
        val obj = data["user"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?: if (data.has("id") && (data.has("orangeId") || data.has("account"))) data else return
        // On a parse failure nothing is updated or emitted.
        runCatching { gson.fromJson(obj, UserDto::class.java).toModel() }.onSuccess { user ->
            container.session.updateUser(user, sessionToken)
            runCatching { container.chat.fetchConversations() }
            _events.emit(AppEvent.UserUpdated(user))
        }
    }

    private suspend fun handleMessageUpdated(data: JsonObject) {
        val obj = data["message"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        runCatching { gson.fromJson(obj, MessageDto::class.java) }.onSuccess { container.chat.applyMessageUpdate(it.toModel()) }
    }

    /**
     * Stores the message, counts it unread unless it is the user's own or its conversation is
     * open, then either notifies or marks read, and finally emits it.
     */
    private suspend fun handleNewMessage(data: JsonObject, sessionToken: String) {
        if (!isCurrent(sessionToken)) return
        val obj = data["message"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val dto = runCatching { gson.fromJson(obj, MessageDto::class.java) }.getOrNull() ?: return
        val message = dto.toModel()
        if (!isCurrent(sessionToken)) return
        // With no cached user, the sender is compared against 0.
        val isMine = message.senderId == (container.session.user?.id ?: 0L)
        // Open means the app is in the foreground and this conversation is the current one.
        val active = this.foreground && _currentConversationId.value == message.conversationId
        // Read before the message is applied, so it reflects whether the conversation was known
        // beforehand.
        val knownConversation = container.chat.hasConversation(message.conversationId)
        container.chat.applyIncoming(message, countUnread = !active && !isMine)
        if (!knownConversation) {
            runCatching { container.chat.fetchConversations() }
        }
        if (!active) {
            // 自己发出的消息（同账号另一端的回显）不弹通知，会话被静音时也不弹。
            if (!isMine && container.session.notificationsFlow.value) {
                val conv = container.chat.conversation(message.conversationId)
                // An unknown conversation (null) still notifies; only a known muted one stays
                // silent.
                if (conv == null || !conv.muted) {
                    Notifier.showMessage(container.appContext, conv, message)
                }
            }
        } else {
            // Read mark is the larger of the stored max id and this message id, e.g. stored 120
            // and incoming 118 mark 120.
            val maxServerId = container.chat.maxServerId(message.conversationId)
            container.chat.markRead(
                message.conversationId,
                max(maxServerId, message.id),
            )
        }
        _events.emit(AppEvent.NewMessage(message))
    }
    /**
     * Read receipts from the user's own id are ignored; a missing lastMessageId is stored as 0.
     */
    private suspend fun handleRead(data: JsonObject) {
        val conversationId = data.long("conversationId") ?: return
        val readerId = data.long("userId") ?: return
        val lastMessageId = data.long("lastMessageId") ?: 0L
        if (container.session.user?.id == readerId) return
        container.chat.setPeerRead(conversationId, lastMessageId)
        _events.emit(AppEvent.MessageRead(conversationId, readerId, lastMessageId))
    }
    /**
     * Unparsable requests are dropped; otherwise the pending badge is refreshed, with failures
     * ignored, before the event.
     */
    private suspend fun handleFriendRequest(data: JsonObject) {
        val obj = data["request"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val request =
            runCatching { gson.fromJson(obj, RequestDto::class.java).toModel() }.getOrNull()
                ?: return
        runCatching { refreshFriendBadges() }
        _events.emit(AppEvent.FriendRequestEvent(request))
    }

    /**
     * Refreshes both the request badge and the conversation list, each ignoring failure, before
     * emitting the new friend.
     */
    private suspend fun handleFriendAccepted(data: JsonObject) {
        val obj = data["user"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val user = runCatching { gson.fromJson(obj, UserDto::class.java).toModel() }.getOrNull() ?: return
        runCatching { refreshFriendBadges() }
        runCatching { refreshConversations() }
        _events.emit(AppEvent.FriendAccepted(user))
    }
    /**
     * Upserts the embedded conversation, then refetches the list; GroupChanged goes out only with
     * a group object, with id 0 if it has none, and Resync follows.
     */
    private suspend fun handleGroupCreated(data: JsonObject) {
        val conversationPayload = data["conversation"]?.takeIf { it.isJsonObject }?.asJsonObject
        if (conversationPayload != null) {
            runCatching {
                val dto = gson.fromJson(conversationPayload, ConversationDto::class.java)
                container.chat.upsertConversation(dto.toModel())
            }
        }
        runCatching { container.chat.fetchConversations() }
        val groupObj = data["group"]?.takeIf { it.isJsonObject }?.asJsonObject
        if (groupObj != null) {
            val id = groupObj.long("id") ?: 0L
            _events.emit(AppEvent.GroupChanged(id))
        }
        _events.emit(AppEvent.Resync)
    }
    /**
     * groupId is 0 when absent.
     */
    private suspend fun handleGroupChanged(data: JsonObject) {
        val groupId = data.long("groupId") ?: 0L
        runCatching { container.chat.fetchConversations() }
        _events.emit(AppEvent.GroupChanged(groupId))
    }
    private suspend fun handleGroupUpdated(data: JsonObject) {
        val groupObj = data["group"]?.takeIf { it.isJsonObject }?.asJsonObject
        // Id lookup order: group.id, then groupId, then id, else 0.
        val groupId = groupObj?.long("id") ?: data.long("groupId") ?: data.long("id") ?: 0L
        runCatching { container.chat.fetchConversations() }
        _events.emit(AppEvent.GroupChanged(groupId))
    }

    /**
     * A group notice additionally refreshes the conversation list; unparsable notices are dropped.
     */
    private suspend fun handleNotice(data: JsonObject) {
        val obj = data["notice"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val notice = runCatching { gson.fromJson(obj, NoticeDto::class.java).toModel() }.getOrNull() ?: return
        runCatching { refreshNoticeBadge() }
        if (notice.isGroupNotice()) runCatching { refreshConversations() }
        _events.emit(AppEvent.NoticeEvent(notice))
    }

    /**
     * Only new moments light the dot; likes and comments just emit. momentId falls back to id,
     * then 0.
     */
    private suspend fun handleMoment(data: JsonObject, kind: String) {
        val momentId = data.long("momentId") ?: data.long("id") ?: 0L
        if (kind == "new") _momentDot.value = true
        _events.emit(AppEvent.MomentEvent(momentId, kind))
    }

    /**
     * Counts up locally without a fetch; a missing notification object still increments and emits
     * ids of 0.
     */
    private suspend fun handleMomentNotification(data: JsonObject) {
        val notification = data["notification"]?.takeIf { it.isJsonObject }?.asJsonObject
        val id = notification?.long("id") ?: 0L
        val momentId = notification?.long("momentId") ?: 0L
        _momentNotificationUnread.value += 1
        _events.emit(AppEvent.MomentNotificationEvent(id, momentId))
    }

    /**
     * Null when the key is absent or JSON null; a value that is not a number makes Gson's asLong
     * or asInt throw.
     */
    private fun JsonObject.long(key: String) = this[key]?.takeUnless { it.isJsonNull }?.asLong
    private fun JsonObject.int(key: String) = this[key]?.takeUnless { it.isJsonNull }?.asInt
    /**
     * A non-blank action decides alone; without one, group_notice and group_invite types count
     * unless the notice is an announcement.
     */
    private fun Notice.isGroupNotice(): Boolean =
        if (action.isNotBlank()) action in GroupNoticeActions
        else !isGroupAnnouncement() && (type == "group_notice" || type == "group_invite")

    /**
     * With an action, one of the three listed actions marks an announcement; without one, a
     * group_notice whose trimmed title equals the fixed text does.
     */
    private fun Notice.isGroupAnnouncement(): Boolean {
        val actions = setOf("notice_updated", "group_notice_updated", "notice")
        return if (action.isNotBlank()) action in actions else type == "group_notice" && title.trim() == "\u7fa4\u516c\u544a"
    }
}
