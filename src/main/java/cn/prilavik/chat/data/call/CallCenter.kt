/*
 * Runs one one-to-one call at a time as a state machine held in _callState. The call moves from
 * OUTGOING_RINGING or INCOMING_RINGING to ACTIVE, then to ENDED, and is then cleared to null. UI
 * commands (start, accept, reject, hang up) and push handlers (onIncoming, onAccepted, onEnded and
 * others) all write the same state. Each coroutine checks the call id and phase again after a
 * network round trip, because another event may have replaced or ended the call meanwhile. finish
 * is the shared exit: it stops timers, ringtone and media, shows ENDED briefly, then clears it.
 * Entering ACTIVE starts the elapsed timer and a LiveRoom media connection whose state is mirrored
 * into mediaState.
 */
package cn.prilavik.chat.data.call

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.api.CallDto
import cn.prilavik.chat.data.api.UserDto
import cn.prilavik.chat.data.api.toModel
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.data.model.Call
import cn.prilavik.chat.data.model.CallPhase
import cn.prilavik.chat.data.model.CallUiState
import cn.prilavik.chat.data.model.Conversation
import cn.prilavik.chat.data.model.GroupMeetingStartResult
import cn.prilavik.chat.data.model.SfuInfo
import cn.prilavik.chat.data.model.User
import cn.prilavik.chat.live.LiveRoom
import cn.prilavik.chat.live.LiveState
import cn.prilavik.chat.notify.Notifier
import cn.prilavik.chat.ui.components.showCreamToast
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * 单一通话管理器：维护通话状态机、铃声 / 震动、通话计时与媒体接入。
 *
 * 同一时间只持有一个 [CallUiState]；错误信息通过 [messages] 交给外部展示。
 */
class CallCenter(internal val container: AppContainer) {

    /**
     * SupervisorJob keeps one failing child, such as a timeout or a push handler, from cancelling
     * the whole scope. Main.immediate runs launched work at once when already on the main thread,
     * so the job fields and state are written from that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val gson = Gson()

    /**
     * null means no call at all. ENDED is a short phase kept only during the post-call display
     * window that finish schedules.
     */
    private val _callState = MutableStateFlow<CallUiState?>(null)
    val callState: StateFlow<CallUiState?> = _callState.asStateFlow()

    /** 当前正在响铃的来电；活跃通话用 [activeCall]。 */
    val incomingCall = _callState
        .map { it?.takeIf { st -> st.phase == CallPhase.INCOMING_RINGING }?.call }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Eagerly sharing gives a current value with no collector attached. It is null in every phase
     * except ACTIVE.
     */
    val activeCall = _callState
        .map { it?.takeIf { st -> st.phase == CallPhase.ACTIVE }?.call }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Each tick recomputes this from startedAt instead of incrementing it, so late ticks do not
     * make it drift.
     */
    private val _elapsedSeconds = MutableStateFlow(0)
    val elapsedSeconds: StateFlow<Int> = _elapsedSeconds.asStateFlow()

    /** 通话最小化标记，仅在 ACTIVE 时可置为 true。 */
    var minimized by mutableStateOf(false)
        private set

    /**
     * extraBufferCapacity lets emit use non-suspending tryEmit. With no subscriber the message is
     * discarded, and once 16 messages are buffered for a slow subscriber, further ones are
     * dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * Kept so stopTone can stop and release the looping player. vibrator is kept only so it can be
     * cancelled.
     */
    private var tone: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * Each job field holds at most one coroutine. Every starter cancels the previous job before
     * storing the new one.
     */
    private var timerJob: Job? = null
    private var timeoutJob: Job? = null
    private var clearJob: Job? = null
    private var reconcileJob: Job? = null

    // ---- 媒体通道 ----
    internal val _mediaState = MutableStateFlow(CallMediaState())
    val mediaState: StateFlow<CallMediaState> = _mediaState.asStateFlow()
    /**
     * Runs connectMediaFor for the call in mediaCallId. It is cancelled whenever media is released
     * or retried.
     */
    private var mediaJob: Job? = null

    // 当前已发起媒体接入的通话 id（0 表示无）。
    private var mediaCallId: Long = 0L

    // 通话媒体房间。
    internal val live: LiveRoom = LiveRoom(container.appContext)

    /**
     * The same LiveRoom instance as live, exposed publicly.
     */
    val liveRoom: LiveRoom = live

    init {
        // 把 LiveRoom.state 的变更同步到媒体状态。
        scope.launch {
            // Collects for the scope's whole lifetime. Each LiveRoom state only changes the status
            // field, so other CallMediaState fields set by the media code are kept.
            live.state.collect { s ->
                _mediaState.update { current ->
                    when (s) {
                        // IDLE keeps the last message, so a failure text survives the disconnect.
                        // DISCONNECTING leaves the status as it is until IDLE follows.
                        LiveState.IDLE -> current.copy(status = CallMediaStatus.IDLE, message = current.message)
                        LiveState.CONNECTING -> current.copy(status = CallMediaStatus.CONNECTING)
                        LiveState.CONNECTED -> current.copy(status = CallMediaStatus.CONNECTED)
                        LiveState.DISCONNECTING -> current
                    }
                }
            }
        }
    }

    // MARK: - 外部命令（UI 触发）

    /**
     * 主动发起通话：请求服务端创建通话，成功后进入 OUTGOING_RINGING 并启动超时。
     * 失败时通过 [messages] 提示。
     */
    fun startCall(peerId: Long, kind: String, peerName: String, peerAvatar: String) {
        // Non-positive peer ids are refused before any request is made.
        if (peerId <= 0L) {
            emit("无法发起通话")
            return
        }
        // A call still in its ENDED display window does not block a new one; a successful start
        // replaces it.
        val current = _callState.value
        if (current != null && current.phase != CallPhase.ENDED) {
            emit("当前有通话进行中")
            return
        }
        // Any kind other than "video", including typos or blanks, is sent as "voice".
        val safeKind = if (kind == "video") "video" else "voice"
        // The user id is captured before the request so an account switch during the request can
        // be detected afterwards.
        val userId = container.session.currentUserId
        scope.launch {
            try {
                val dto = container.api.call {
                    StartCallRequest(this@CallCenter, peerId, safeKind)()
                }
                // The result is discarded silently if the user logged out or switched accounts
                // while the request was in flight.
                if (userId <= 0L || userId != container.session.currentUserId) return@launch
                // A response that cannot be turned into a Call is reported through the catch below
                // as a normal error message.
                val call = dto.toModel() ?: throw ApiException("INTERNAL", "发起通话失败，请稍后重试")
                // The state is read again because an incoming call may have been taken while the
                // start request was pending.
                val latest = _callState.value
                if (latest == null || latest.phase == CallPhase.ENDED) {
                    // Cancelling the pending clear stops the previous call's delayed reset from
                    // nulling the new state.
                    clearJob?.cancel()
                    releaseMedia()
                    _elapsedSeconds.value = 0
                    _callState.value = CallUiState(
                        call = call,
                        phase = CallPhase.OUTGOING_RINGING,
                        peerId = peerId,
                        peerName = peerName,
                        peerAvatar = peerAvatar,
                    )
                    // An outgoing call plays the ringtone but does not vibrate; only onIncoming
                    // starts vibration.
                    startTone()
                    startOutgoingTimeout(call.id)
                    return@launch
                }
                // 期间已有其它通话：撤回刚创建的这一通。
                runCatching {
                    // Any failure of this withdrawal is ignored; the other call keeps the state.
                    container.api.callOrNull {
                        container.api.service.rejectCall(call.id)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not turned into an
                // error message.
                throw e
            } catch (e: Exception) {
                emit(e.message ?: "发起通话失败")
            }
        }
    }

    /** 发起群通话；失败或账号已切换时返回 null。 */
    suspend fun startGroupCall(groupId: Long, kind: String = "voice"): GroupMeetingStartResult? {
        // Suspends in the caller's coroutine and never writes _callState. The group call result is
        // only returned, not tracked by this state machine.
        if (groupId <= 0L) {
            emit("群信息加载中，请稍后")
            return null
        }
        val currentState = _callState.value
        if (currentState != null && currentState.phase != CallPhase.ENDED) {
            emit("当前有通话进行中")
            return null
        }
        val userId = container.session.currentUserId
        return try {
            val result = container.chat.startGroupCall(groupId, kind)
            // As in startCall, a result that arrives after an account switch is dropped, and null
            // is returned.
            if (userId <= 0L || userId != container.session.currentUserId) return null
            emit("已发起群通话")
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(e.message ?: "发起群通话失败")
            null
        }
    }

    /** 接听来电：取消超时并上报服务端，成功后进入 ACTIVE。 */
    fun accept() {
        val current = _callState.value ?: return
        if (current.phase != CallPhase.INCOMING_RINGING) return
        // The ringing timeout is cancelled first so it cannot end the call while the accept
        // request is pending. The ringtone keeps playing until markActive stops it.
        timeoutJob?.cancel()
        scope.launch {
            try {
                val dto = container.api.call {
                    container.api.service.acceptCall(current.call.id)
                }
                // If the response cannot be mapped, the local incoming call is used with its
                // status forced to "active".
                val call = dto.toModel() ?: current.call.copy(status = "active")
                // 服务端响应缺 sfu 时沿用本地来电里的接入信息。
                val merged = call.copy(sfu = call.sfu ?: current.call.sfu)
                val latest = _callState.value
                // The accept is dropped if the call was hung up, timed out or replaced while the
                // request ran.
                if (latest == null || latest.call.id != merged.id || latest.phase == CallPhase.ENDED) return@launch
                markActive(latest, merged)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 服务端已无此通话时按未接听收尾，其它错误恢复响铃超时。
                val code = (e as? ApiException)?.code.orEmpty()
                // Example: the caller hangs up just before the callee taps accept. The server
                // answers CALL_ALREADY_ENDED, and the call is closed locally as missed instead of
                // going back to ringing.
                if (code == "CALL_NOT_FOUND" || code == "CALL_ALREADY_ENDED") {
                    finish("未接听", current.call.copy(status = "missed", endedAt = now()))
                    return@launch
                }
                // Other errors restart a full 65 s incoming timeout, not only the time that was
                // left.
                startIncomingTimeout(current.call.id)
                emit(e.message ?: "接听失败")
            }
        }
    }

    /** 拒绝来电。 */
    fun reject() {
        val current = _callState.value ?: return
        if (current.phase != CallPhase.INCOMING_RINGING) return
        // Timeout, ringtone and media are stopped before the server is told. The local finish then
        // follows whatever the request returns, because its failure is swallowed.
        timeoutJob?.cancel()
        stopTone()
        releaseMedia()
        scope.launch {
            runCatching {
                container.api.callOrNull {
                    RejectCallRequest(this@CallCenter, current)()
                }
            }
            val latest = _callState.value
            // finish runs only if this same call is still held and not already ended, for example
            // by a push that arrived during the request.
            if (latest == null || latest.call.id != current.call.id || latest.phase == CallPhase.ENDED) return@launch
            finish("已拒绝", current.call.copy(status = "rejected", endedAt = now()))
        }
    }

    fun minimize() {
        // Minimizing is allowed only in ACTIVE. restore is unconditional, and finish and reset
        // also clear the flag.
        if (_callState.value?.phase == CallPhase.ACTIVE) {
            minimized = true
        }
    }

    fun restore() {
        minimized = false
    }

    /** 主动挂断；来电响铃阶段挂断即拒绝。 */
    fun hangUp() {
        val current = _callState.value ?: return
        // Only the ENDED phase is a no-op. Outgoing ringing and ACTIVE both send an end request.
        if (current.phase == CallPhase.ENDED) return
        timeoutJob?.cancel()
        // Hanging up while an incoming call is still ringing counts as a rejection, both on the
        // server and in the local label.
        val isIncoming = current.phase == CallPhase.INCOMING_RINGING
        val reason = if (isIncoming) "已拒绝" else "通话结束"
        val callStatus = if (isIncoming) "rejected" else "ended"
        // Media is released at once, but an outgoing ringtone keeps playing until finish runs
        // after the request returns.
        releaseMedia()
        scope.launch {
            runCatching {
                if (isIncoming) {
                    container.api.callOrNull {
                        RejectCallRequest(this@CallCenter, current)()
                    }
                } else {
                    container.api.callOrNull {
                        EndCallRequest(this@CallCenter, current.call)()
                    }
                }
            }
            val latest = _callState.value
            if (latest == null || latest.call.id != current.call.id || latest.phase == CallPhase.ENDED) return@launch
            finish(reason, current.call.copy(status = callStatus, endedAt = now()))
        }
    }

    /** 缺麦克风 / 摄像头权限：提示后通知服务端拒绝或结束，并本地收尾。 */
    fun permissionDenied() {
        val current = _callState.value ?: return
        if (current.phase == CallPhase.ENDED) return
        // Permission loss follows the same reject-or-end split as hangUp. The local status becomes
        // "ended" in both branches, with the permission text as the label.
        timeoutJob?.cancel()
        emit("缺少麦克风或相机权限")
        releaseMedia()
        scope.launch {
            runCatching {
                if (current.phase == CallPhase.INCOMING_RINGING) {
                    container.api.callOrNull {
                        RejectCallRequest(this@CallCenter, current)()
                    }
                } else {
                    container.api.callOrNull {
                        EndCallRequest(this@CallCenter, current.call)()
                    }
                }
            }
            val latest = _callState.value
            if (latest == null || latest.call.id != current.call.id || latest.phase == CallPhase.ENDED) return@launch
            finish("缺少麦克风或相机权限", current.call.copy(status = "ended", endedAt = now()))
        }
    }

    // MARK: - 媒体通道控制（麦克风 / 扬声器 / 摄像头）

    /** 静音 / 取消静音麦克风。 */
    fun setMuted(muted: Boolean) {
        // LiveRoom's setMic takes the enabled state, so muted is inverted here.
        scope.launch { live.setMic(!muted) }
    }

    /** 切换扬声器。 */
    fun setSpeaker(on: Boolean) {
        // Speaker switching and camera flipping call LiveRoom directly, while mic and camera
        // toggles are launched in the scope.
        live.setSpeaker(on)
    }

    /** 开 / 关摄像头（视频通话）。 */
    fun setCamera(on: Boolean) {
        scope.launch { live.setCamera(on) }
    }

    /** 前后摄切换。 */
    fun switchCamera() {
        live.switchCamera()
    }

    /**
     * ACTIVE 状态下断开并重新接入媒体。
     */
    fun retryMedia() {
        // Retrying is allowed only in ACTIVE.
        val current = _callState.value ?: return
        if (current.phase != CallPhase.ACTIVE) return
        mediaJob?.cancel()
        mediaJob = null
        // mediaCallId is reset to 0 so that startMediaFor's duplicate guard cannot skip the
        // reconnection for the same call id.
        mediaCallId = 0L
        _mediaState.value = CallMediaState()
        live.disconnect()
        startMediaFor(current.call)
    }

    // MARK: - 推送事件入口

    suspend fun onIncoming(call: Call, fromUser: User?) {
        // Only calls the server still reports as ringing can start an incoming ring.
        if (call.status != "ringing") return
        val myId = container.session.user?.id ?: 0L
        // Calls addressed to another user are ignored. A missing callee id or a missing local user
        // id (0) lets the call through.
        if (call.calleeId > 0L && myId > 0L && call.calleeId != myId) return
        val current = _callState.value
        // While another call is held in any phase but ENDED, the new call is rejected on the
        // server and local state is left untouched.
        if (current != null && current.phase != CallPhase.ENDED && current.call.id != call.id) {
            declineRemote(call.id)
            return
        }
        // A repeat delivery of the held call, for example by push and again by pending refresh, is
        // ignored. This also applies while that call is in ENDED.
        if (current?.call?.id == call.id) return

        clearJob?.cancel()
        releaseMedia()
        _elapsedSeconds.value = 0
        // If the push carries no usable user, the caller id from the call stands in as the peer.
        val peerId = if (fromUser != null && fromUser.id > 0L) fromUser.id else call.callerId
        val peerName = fromUser?.displayName?.takeIf { it.isNotBlank() }.orEmpty()
        val peerAvatar = fromUser?.avatar?.takeIf { it.isNotBlank() }.orEmpty()
        _callState.value = CallUiState(
            call = call,
            phase = CallPhase.INCOMING_RINGING,
            peerId = peerId,
            peerName = peerName,
            peerAvatar = peerAvatar,
        )
        // Vibration must start after startTone, because startTone calls stopTone, which also
        // cancels any vibration.
        startTone()
        startVibrate()
        startIncomingTimeout(call.id)

        // 补拉会话信息，用于在来电方资料缺失时展示会话标题与头像。
        var conv: Conversation? = null
        // A failed conversation lookup is ignored; the name and avatar then stay blank.
        runCatching { conv = container.chat.conversation(call.conversationId) }
        val latest = _callState.value ?: return
        // This lookup suspends, so the enrichment is applied only if the same call is still
        // ringing.
        if (latest.call.id != call.id || latest.phase != CallPhase.INCOMING_RINGING) return
        // Only blank fields are filled, so a name or avatar taken from the push is never
        // overwritten by the conversation.
        _callState.value = latest.copy(
            peerName = latest.peerName.ifBlank { conv?.title.orEmpty() },
            peerAvatar = latest.peerAvatar.ifBlank { conv?.avatar.orEmpty() },
        )
    }

    fun onAccepted(call: Call) {
        val current = _callState.value ?: return
        // Every non-ENDED phase is accepted. If the call is already ACTIVE through a local accept,
        // markActive runs again; the timer restarts from answeredAt and startMediaFor skips the
        // duplicate connection.
        if (current.call.id != call.id || current.phase == CallPhase.ENDED) return
        // 推送里没带 sfu 时，保留本地已有的接入信息。
        val merged = if (call.sfu == null) call.copy(sfu = current.call.sfu) else call
        markActive(current, merged)
    }

    fun onRejected(call: Call) {
        val current = _callState.value ?: return
        if (current.call.id != call.id || current.phase == CallPhase.ENDED) return
        // The pushed call is used as given, so endedAt comes from the push rather than the local
        // clock.
        finish("已拒绝", call.copy(status = "rejected"))
    }

    fun onEnded(call: Call) {
        val current = _callState.value ?: return
        if (current.call.id != call.id || current.phase == CallPhase.ENDED) return
        // The label is chosen from the local phase. Example: the caller is still ringing and the
        // push says "missed", so the label is 未接听. The status is then overwritten to "ended"
        // whatever was chosen.
        val reason = when (current.phase) {
            CallPhase.OUTGOING_RINGING -> if (call.status == "missed") "未接听" else "通话结束"
            CallPhase.INCOMING_RINGING -> "未接听"
            CallPhase.ACTIVE -> "通话结束"
            CallPhase.ENDED -> ""
        }
        finish(reason, call.copy(status = "ended"))
    }

    fun onMissed(call: Call) {
        val current = _callState.value ?: return
        if (current.call.id != call.id || current.phase == CallPhase.ENDED) return
        // A missed event during ACTIVE still reads as a normal end; in the ringing phases it reads
        // as unanswered.
        val reason = when (current.phase) {
            CallPhase.OUTGOING_RINGING, CallPhase.INCOMING_RINGING -> "未接听"
            CallPhase.ACTIVE -> "通话结束"
            CallPhase.ENDED -> ""
        }
        finish(reason, call.copy(status = "missed"))
    }

    /**
     * 活动通话补偿：结束服务端残留的本人活动通话，并在空闲时恢复待接听的来电。
     */
    fun reconcileActiveCalls() {
        // Only one reconcile job runs at a time; a repeat call while one is active does nothing.
        if (reconcileJob?.isActive == true) return
        reconcileJob = scope.launch {
            // me() is capped at 3 s. A timeout, a failure or a zero id all stop the job below.
            val userId = withTimeoutOrNull(3_000) {
                runCatching { container.api.call { container.api.service.me() }.id }.getOrDefault(0L)
            } ?: 0L
            val token = container.session.token
            if (userId <= 0L || token.isBlank()) return@launch
            val current = _callState.value
            // Nothing is reconciled while this device holds a live call, so the call it is using
            // is not ended on the server.
            if (current != null && current.phase != CallPhase.ENDED) return@launch
            val payload = runCatching {
                container.api.callOrNull { container.api.service.activeCalls() }
            }.getOrNull() ?: return@launch
            // The token and user id are checked again after the network calls so that results from
            // a previous session are discarded.
            if (token != container.session.token) return@launch
            val id = container.session.currentUserId
            if (userId != id) return@launch
            val recovered = parseCalls(payload)
            // 记下最后一个被成功结束的残留通话。
            var interrupted: Call? = null
            // Each server-side active call involving this user is ended. Given the idle check
            // above, none of them is the call this device is showing.
            for (entry in recovered) {
                val call = entry.call
                val mine = call.callerId == userId || call.calleeId == userId
                if (call.status == "active" && mine) {
                    val ended = runCatching {
                        container.api.callOrNull {
                            EndCallRequest(this@CallCenter, call)()
                        }
                    }.getOrNull()
                    // Only end requests that returned a value count. When several calls are ended,
                    // the toast and refresh happen once, for the last of them.
                    if (ended != null) interrupted = call
                }
            }
            if (interrupted != null) {
                showCreamToast(container.appContext, "通话已中断")
                refreshAfterCall(interrupted)
            }
            // This check is stricter than the one above: even an ENDED display state stops the
            // recovery of a ringing call.
            if (_callState.value != null) return@launch
            // Picks the first ringing call from someone else that is addressed to this user or to
            // no specific callee.
            val incoming = recovered.firstOrNull {
                val call = it.call
                val calleeId = call.calleeId
                val isRinging = call.status == "ringing"
                isRinging && call.callerId != userId && (calleeId == 0L || calleeId == userId)
            }
            if (incoming != null) {
                onIncoming(incoming.call, incoming.fromUser)
            }
        }
    }

    /**
     * 补拉待响铃队列，当前空闲时展示来电。
     */
    suspend fun refreshPending() {
        val userId = container.session.user?.id ?: 0L
        // The current user id is captured so that a session change during pendingCalls can be
        // detected below.
        val token = container.session.currentUserId
        val payload = runCatching { container.api.callOrNull { container.api.service.pendingCalls() } }.getOrNull() ?: return
        if (token <= 0L || token != container.session.currentUserId) return
        for (call in parsePending(payload)) {
            val calleeId = call.calleeId
            // Unlike reconcile, an unknown local user id also treats the call as this user's.
            val mine = calleeId == 0L || userId == 0L || calleeId == userId
            // The null check runs for each entry. After the first onIncoming sets
            // INCOMING_RINGING, the remaining entries are skipped.
            if (call.status == "ringing" && mine && _callState.value == null) {
                onIncoming(call, null)
            }
        }
    }

    /** 清空全部通话状态。 */
    fun reset() {
        // Goes straight to null without an ENDED phase, a chat refresh or any server request.
        timerJob?.cancel()
        timeoutJob?.cancel()
        clearJob?.cancel()
        reconcileJob?.cancel()
        timerJob = null
        timeoutJob = null
        clearJob = null
        reconcileJob = null
        stopTone()
        _elapsedSeconds.value = 0
        releaseMedia()
        minimized = false
        _callState.value = null
    }

    // MARK: - 内部辅助

    private fun markActive(current: CallUiState, call: Call) {
        stopTone()
        timeoutJob?.cancel()
        // The server's answeredAt is used when it is positive; otherwise the local clock is used.
        // startedAt is set to the same value, so a call answered 5 s before the push arrived shows
        // 5 at the first tick.
        val answered = call.answeredAt?.takeIf { it > 0L } ?: now()
        val merged = call.copy(status = "active", answeredAt = answered)
        _callState.value = current.copy(call = merged, phase = CallPhase.ACTIVE, startedAt = answered)
        _elapsedSeconds.value = 0
        // The timer starts before media, so the elapsed time counts even if the media connection
        // fails.
        startTimer()
        // 先进入 ACTIVE，再异步接入媒体。
        startMediaFor(merged)
    }

    /** 通话进入 ACTIVE 后启动媒体接入；同一通话正在接入或已接入时不重复。 */
    private fun startMediaFor(call: Call) {
        if (!isCurrentActive(call.id)) return
        // Example: retryMedia sets mediaCallId to 0, so this guard lets the same call connect
        // again. A second onAccepted with the id still set and the status CONNECTING returns here.
        if (mediaCallId == call.id && _mediaState.value.status in setOf(CallMediaStatus.CONNECTING, CallMediaStatus.CONNECTED)) return
        mediaCallId = call.id
        mediaJob?.cancel()
        _mediaState.value = CallMediaState(status = CallMediaStatus.CONNECTING)
        mediaJob = scope.launch {
            // SFU 拉取、连接、开麦 / 开摄像头（StartMediaFor.kt）。
            connectMediaFor(call)
        }
    }

    /**
     * Network errors and responses without a mappable call or sfu all become null.
     */
    internal suspend fun fetchSfu(callId: Long): SfuInfo? {
        return runCatching {
            val dto = container.api.call { container.api.service.getCall(callId) }
            dto.toModel()?.sfu
        }.getOrNull()
    }

    /** 当前活动通话是否还是 [callId]，用来在异步协程里校验不发生脏写。 */
    internal fun isCurrentActive(callId: Long): Boolean {
        // Media coroutines call this after each suspension and stop if the call ended or was
        // replaced meanwhile.
        val current = _callState.value ?: return false
        return current.call.id == callId && current.phase == CallPhase.ACTIVE
    }

    /** 释放媒体；下一通通话从头来。 */
    private fun releaseMedia() {
        mediaJob?.cancel()
        mediaJob = null
        mediaCallId = 0L
        _mediaState.value = CallMediaState()
        // mediaCallId is cleared together with the job so a later call, even one with the same id,
        // connects again.
        live.disconnect()
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            // The loop also stops once the state leaves ACTIVE, so finish cancelling it is not the
            // only exit.
            while (isActive) {
                val current = _callState.value
                if (current == null || current.phase != CallPhase.ACTIVE) break
                // Example: startedAt 10_000 and now 73_500 give 63. coerceAtLeast keeps the value
                // at 0 when the server's answeredAt is ahead of the local clock.
                _elapsedSeconds.value = ((now() - current.startedAt) / 1000L).coerceAtLeast(0L).toInt()
                delay(1_000)
            }
        }
    }

    private fun startOutgoingTimeout(callId: Long) {
        timeoutJob?.cancel()
        timeoutJob = scope.launch {
            // The caller gives up after 60 s, slightly sooner than the callee's 65 s incoming
            // timeout.
            delay(60_000)
            val current = _callState.value ?: return@launch
            if (current.call.id != callId || current.phase != CallPhase.OUTGOING_RINGING) return@launch
            runCatching {
                container.api.callOrNull {
                    endOutgoingCall(callId)
                }
            }
            // The call is closed locally as missed whether or not the server request succeeded.
            finish("未接听", current.call.copy(status = "missed", endedAt = now()))
        }
    }

    private fun startIncomingTimeout(callId: Long) {
        timeoutJob?.cancel()
        timeoutJob = scope.launch {
            delay(65_000L)
            val current = _callState.value ?: return@launch
            if (current.call.id != callId || current.phase != CallPhase.INCOMING_RINGING) return@launch
            // The incoming-call notification is removed so it does not outlive the local ringing
            // state.
            Notifier.cancelIncomingCall(container.appContext)
            finish("未接听", current.call.copy(status = "missed", endedAt = now()))
        }
    }

    /**
     * Does nothing when no call is held. reason becomes the endedLabel shown during the ENDED
     * window.
     */
    private fun finish(reason: String, call: Call) {
        val current = _callState.value ?: return
        minimized = false
        timerJob?.cancel()
        timeoutJob?.cancel()
        stopTone()
        releaseMedia()
        // ENDED stays visible for about 1.1 s so the UI can show endedLabel. After that, the state
        // is cleared only if it still belongs to this ended call.
        _callState.value = current.copy(call = call, phase = CallPhase.ENDED, endedLabel = reason)
        clearJob?.cancel()
        clearJob = scope.launch {
            delay(1_100)
            val latest = _callState.value
            // The state is cleared only if it still holds this ended call. A call started within
            // the 1.1 s window is left alone, and its start also cancels this job.
            if (latest != null && latest.call.id == call.id && latest.phase == CallPhase.ENDED) {
                _callState.value = null
                _elapsedSeconds.value = 0
            }
        }
        // The chat refresh starts at once; it does not wait for the display window to close.
        refreshAfterCall(call)
    }

    /** 通话结束后刷新所在会话的消息。 */
    private fun refreshAfterCall(call: Call) {
        scope.launch {
            val myId = container.session.user?.id ?: 0L
            val conversationId = call.conversationId
            // The refresh is skipped when logged out or when the call has no conversation id.
            if (myId <= 0L) return@launch
            if (conversationId <= 0L) return@launch
            with(RefreshAfterCall(call, this@CallCenter)) { invoke() }
        }
    }

    /**
     * Used only to reject a second call while busy. Failures are ignored and local state is never
     * touched.
     */
    private fun declineRemote(callId: Long) {
        if (callId <= 0L) return
        scope.launch {
            runCatching {
                container.api.callOrNull {
                    container.api.service.rejectCall(callId)
                }
            }
        }
    }

    // MARK: - 铃声 / 震动

    private fun startTone() {
        // Stopping first keeps a previous looping player from playing alongside the new one.
        stopTone()
        // 依次尝试来电铃声、通知音、闹钟音，取第一个能播放的并循环播放。
        val uris = listOfNotNull(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
        )
        // Tries the default ringtone, then the notification sound, then the alarm sound. A player
        // that fails is released before the next is tried, and if all fail there is simply no
        // tone.
        for (uri in uris) {
            val mp = MediaPlayer()
            val player = runCatching {
                mp.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    setDataSource(container.appContext, uri)
                    isLooping = true
                    prepare()
                    start()
                }
            }.getOrNull()
            if (player != null) {
                tone = player
                break
            }
            runCatching { mp.release() }
        }
    }

    private fun stopTone() {
        // Failures during stop or release are swallowed so the player reference and the vibrator
        // are always dropped.
        runCatching { tone?.run { if (isPlaying) stop(); release() } }
        tone = null
        runCatching { vibrator?.cancel() }
        vibrator = null
    }

    private fun startVibrate() {
        // Returns silently when there is no vibrator service or no vibrator hardware.
        val vibe = (container.appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator) ?: return
        if (!vibe.hasVibrator()) return
        vibrator = vibe
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Waits 0 ms, vibrates 700 ms, pauses 900 ms, and repeat index 0 loops the pattern
                // until cancelled.
                vibe.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 900), 0))
            } else {
                @Suppress("DEPRECATION")
                vibe.vibrate(longArrayOf(0, 700, 900), 0)
            }
        }
    }

    /**
     * Blank messages are dropped, which keeps callers' fallbacks from showing empty toasts.
     */
    internal fun emit(message: String) {
        if (message.isBlank()) return
        _messages.tryEmit(message)
    }

    private fun now(): Long = System.currentTimeMillis()

    // ---- 解析 ----

    private data class RecoveredCall(val call: Call, val fromUser: User?)

    /**
     * Pending calls are parsed the same way as active calls, with the sender user dropped.
     */
    private fun parsePending(payload: JsonElement): List<Call> {
        return parseCalls(payload).map { it.call }
    }

    private fun parseCalls(payload: JsonElement): List<RecoveredCall> {
        // Accepts either a bare array or an object with a "calls" array. Any other shape, or an
        // object without "calls", gives an empty list.
        val array = when {
            payload.isJsonArray -> payload.asJsonArray
            payload.isJsonObject -> payload.asJsonObject.getAsJsonArray("calls") ?: JsonArray()
            else -> JsonArray()
        }
        val result = mutableListOf<RecoveredCall>()
        for (element in array) {
            // Each element is parsed on its own. An element that is not an object or that fails to
            // map is skipped, and the rest are kept.
            val call = runCatching {
                val obj = element.asJsonObject
                val callDto = gson.fromJson(obj, CallDto::class.java)
                val call = callDto.toModel()
                val fromUserElement = obj.get("fromUser")
                // fromUser is optional; a missing or non-object value leaves it null.
                val fromUserObj = if (fromUserElement != null && fromUserElement.isJsonObject) fromUserElement.asJsonObject else null
                val fromUser = fromUserObj?.let { gson.fromJson(it, UserDto::class.java)?.toModel() }
                RecoveredCall(call, fromUser)
            }.getOrNull()
            if (call != null) {
                result += call
            }
        }
        return result
    }
}
