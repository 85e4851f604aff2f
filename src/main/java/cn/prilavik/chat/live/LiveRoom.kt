/*
 * Wraps one LiveKit Room at a time and publishes its connection state, mic, camera and speaker
 * flags, and the derived local and remote camera tracks as StateFlows. connect runs under a mutex:
 * it tears down any previous room, builds and connects a fresh one, then collects that room's
 * events on a main-thread scope. Each event re-derives the video tracks, and a Disconnected event
 * resets every flow. teardownLocked, disconnect and the Disconnected handler reset the same set of
 * flows and restore the audio mode, so a change to that set must be made in all three.
 */
package cn.prilavik.chat.live

import android.content.Context
import android.media.AudioManager
import android.util.Log
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * LiveKit 组合封装：持有 Room + 本地音视频轨道开关 + 扬声器 + 本地/远端视频轨道镜像。
 *
 * - [connect] 在锁内串行执行：先 teardown 上一个 Room，再创建并连接新 Room；
 *   teardown 用 runCatching + 2.5s 超时等待断开，失败也保证状态复位到 IDLE。
 * - 监听 Room.events 的 Disconnected 置 IDLE + 清 room。
 * - 本地/远端视频轨道随房间事件与麦/摄开关派生为 [localVideo]/[remoteVideo]。
 */
class LiveRoom(context: Context) {

    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Event collection runs on the main thread, and SupervisorJob keeps one failed collector from
     * cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Only connect takes this lock; disconnect, setMic, setCamera and the event handler touch
     * current without it.
     */
    private val lock = Mutex()

    /**
     * Holds the room from the moment connect creates it, while _room is only published once
     * CONNECTED; identity checks against current let stale work notice that its room was replaced
     * or dropped.
     */
    private var current: Room? = null
    private var eventJob: Job? = null

    private val _state = MutableStateFlow(LiveState.IDLE)
    val state: StateFlow<LiveState> = _state.asStateFlow()

    private val _room = MutableStateFlow<Room?>(null)
    val roomState: StateFlow<Room?> = _room.asStateFlow()

    private val _micOn = MutableStateFlow(false)
    val micOn: StateFlow<Boolean> = _micOn.asStateFlow()

    private val _cameraOn = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = _cameraOn.asStateFlow()

    private val _speakerOn = MutableStateFlow(false)
    val speakerOn: StateFlow<Boolean> = _speakerOn.asStateFlow()

    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo.asStateFlow()

    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo.asStateFlow()

    /** 取当前持有的 Room（连接中也会返回）。 */
    fun getRoom(): Room? = current

    private fun createRoom(): Room {
        val r = LiveKit.create(appContext)
        // These defaults apply to tracks created later by setCameraEnabled and
        // setMicrophoneEnabled.
        r.videoTrackCaptureDefaults = LocalVideoTrackOptions(
            position = CameraPosition.FRONT
        )
        r.audioTrackCaptureDefaults = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true
        )
        // 关闭自适应订阅
        r.adaptiveStream = false
        // 开启动态发布
        r.dynacast = true
        return r
    }

    /** 串行连接：先 teardown 上一个 Room，再 new Room + connect；失败时复位状态并重新抛出。 */
    suspend fun connect(url: String, token: String): Unit = lock.withLock {
        // Tearing down first means two rooms never coexist; the flow passes through DISCONNECTING
        // and IDLE before CONNECTING.
        teardownLocked()
        _state.value = LiveState.CONNECTING
        val r = createRoom()
        // Set before connect suspends so that disconnect() can find and release a half-connected
        // room.
        current = r
        try {
            r.connect(url, token, options = ConnectOptions(autoSubscribe = true))
            // disconnect() already released this room and reset the state while connect was
            // suspended.
            if (current !== r) return@withLock
            _state.value = LiveState.CONNECTED
            _room.value = r
            // 启动音频处理，失败忽略
            runCatching { r.audioHandler.start() }
            // 连接后默认走扬声器
            setSpeaker(true)
            startEvents(r)
            // Tracks published before the event collector started are picked up here.
            refreshTracks()
            Log.i(
                TAG,
                "connected room=${r.name} audioHandler=started"
            )
        } catch (t: Throwable) {
            _state.value = LiveState.IDLE
            _room.value = null
            // If disconnect() already nulled current, it is left null rather than touched.
            if (current === r) current = null
            // 释放本次失败的 Room 资源
            runCatching { r.disconnect() }
            runCatching { r.release() }
            Log.w(TAG, "connect failed", t)
            // Rethrows every Throwable, cancellation included, so the caller sees the failure.
            throw t
        }
    }

    private suspend fun teardownLocked() {
        eventJob?.cancel()
        eventJob = null
        val old = current
        // Set even when there is no old room, so every connect briefly reports DISCONNECTING.
        _state.value = LiveState.DISCONNECTING
        if (old != null) {
            // 先停 audioHandler
            runCatching { old.audioHandler.stop() }
            if (old.state != Room.State.DISCONNECTED) {
                runCatching { old.disconnect() }
                // 等待断开完成，超时后照常继续
                withTimeoutOrNull(DISCONNECT_TIMEOUT_MS) {
                    // Polls every 50 ms; after 2500 ms, about 50 checks, it gives up and releases
                    // the room anyway.
                    while (old.state != Room.State.DISCONNECTED) delay(50)
                }
            }
            runCatching { old.release() }
        }
        current = null
        _room.value = null
        _localVideo.value = null
        _remoteVideo.value = null
        _micOn.value = false
        _cameraOn.value = false
        _state.value = LiveState.IDLE
        restoreAudioMode()
    }

    /** 断开并释放（幂等）：各步骤用 runCatching 包裹，结束后状态总复位到 IDLE。 */
    fun disconnect() {
        // Not suspending and lock-free, so it can run while connect is suspended; unlike
        // teardownLocked it does not wait for the room to reach DISCONNECTED.
        eventJob?.cancel()
        eventJob = null
        val old = current
        // Nulling current before releasing makes the event collector's identity check drop any
        // later events from old.
        current = null
        if (old != null) {
            _state.value = LiveState.DISCONNECTING
            runCatching { old.audioHandler.stop() }
            runCatching { old.disconnect() }
            runCatching { old.release() }
        }
        _room.value = null
        _localVideo.value = null
        _remoteVideo.value = null
        _micOn.value = false
        _cameraOn.value = false
        _state.value = LiveState.IDLE
        restoreAudioMode()
    }

    private fun restoreAudioMode() {
        // 关闭外放并恢复普通音频模式
        runCatching {
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }.onFailure { t -> Log.w(TAG, "restoreAudioMode failed", t) }
    }

    private fun startEvents(r: Room) {
        eventJob?.cancel()
        eventJob = scope.launch {
            runCatching {
                r.events.events.collect { event ->
                    if (r !== current) return@collect
                    when (event) {
                        is RoomEvent.Disconnected -> {
                            // 房间已断开：置 IDLE 并清空 room 与视频轨道
                            current = null
                            _state.value = LiveState.IDLE
                            _room.value = null
                            _localVideo.value = null
                            _remoteVideo.value = null
                            _micOn.value = false
                            _cameraOn.value = false
                            restoreAudioMode()
                            runCatching { r.audioHandler.stop() }
                            runCatching { r.release() }
                        }
                        else -> refreshTracks()
                    }
                }
            }.onFailure { t ->
                if (t is CancellationException) throw t
                Log.w(TAG, "room events stopped", t)
            }
        }
    }

    /** 切麦克风发布；返回是否成功（未连接或失败时返回 false）。 */
    suspend fun setMic(on: Boolean): Boolean {
        val r = current ?: return false
        if (r.state != Room.State.CONNECTED) return false
        // A throw counts as failure, so the mic flag keeps its value even when the SDK call had a
        // partial effect.
        val ok = runCatching { r.localParticipant.setMicrophoneEnabled(on) }
            .onFailure { t -> Log.w(TAG, "setMicrophoneEnabled($on) failed", t) }
            .getOrDefault(false)
        // 仅在调用成功时更新，失败时保持原状态
        if (ok) _micOn.value = on
        // Runs even after a failure so the derived tracks match what is actually published.
        refreshTracks()
        return ok
    }

    /** 切摄像头发布；返回是否成功（未连接或失败时返回 false）。 */
    suspend fun setCamera(on: Boolean): Boolean {
        val r = current ?: return false
        if (r.state != Room.State.CONNECTED) return false
        val ok = runCatching { r.localParticipant.setCameraEnabled(on) }
            .onFailure { t -> Log.w(TAG, "setCameraEnabled($on) failed", t) }
            .getOrDefault(false)
        if (ok) _cameraOn.value = on
        refreshTracks()
        return ok
    }

    /** 切前后摄像头（本地摄像头轨道 switchCamera）。 */
    fun switchCamera() {
        // Does nothing when there is no room or no published camera track.
        val trackPub = current?.localParticipant
            ?.getTrackPublication(Track.Source.CAMERA)?.track
        val localVideo = trackPub as? LocalVideoTrack
        runCatching { localVideo?.switchCamera() }
            .onFailure { t -> Log.w(TAG, "switchCamera failed", t) }
    }

    /** 扬声器切换（MODE_IN_COMMUNICATION 下 setSpeakerphoneOn）：true 开外放，false 回听筒。 */
    fun setSpeaker(on: Boolean) {
        runCatching {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = on
        }.onFailure { t -> Log.w(TAG, "setSpeaker($on) failed", t) }
        // The flag is updated even when the AudioManager call failed.
        _speakerOn.value = on
    }

    private fun refreshTracks() {
        val r = current
        if (r == null) {
            _localVideo.value = null
            _remoteVideo.value = null
            return
        }
        // 本地视频：未静音的本地摄像头轨道
        val localPub = r.localParticipant.getTrackPublication(Track.Source.CAMERA)
        // A muted publication yields null, so the local view shows no video while the camera is
        // muted.
        val localTrack = (localPub?.takeIf { !it.muted }?.track) as? VideoTrack
        _localVideo.value = localTrack

        // 远端视频：首个带未静音 CAMERA 轨道的远端 participant
        val remote = r.remoteParticipants.values.firstNotNullOfOrNull { p ->
            val pub = p.getTrackPublication(Track.Source.CAMERA)
            (pub?.takeIf { !it.muted }?.track) as? VideoTrack
        }
        _remoteVideo.value = remote
    }

    fun remoteCameraMuted(): Boolean {
        val r = current ?: return true
        // Checks only the first remote participant, unlike refreshTracks; it returns true when
        // there is no room, no participant or no camera publication.
        val rp = r.remoteParticipants.values.firstOrNull()
        return rp?.let { cameraOff(it) } ?: true
    }

    fun cameraOff(p: Participant): Boolean {
        val pub = p.getTrackPublication(Track.Source.CAMERA)
        // A missing camera publication counts as off.
        return pub?.muted ?: true
    }

    fun cameraTrack(p: Participant): VideoTrack? {
        val pub = p.getTrackPublication(Track.Source.CAMERA)
        // Returns the track whether or not the publication is muted.
        return pub?.track as? VideoTrack
    }

    companion object {
        private const val TAG = "LiveRoom"
        /**
         * Bounds how long teardownLocked waits for the old room to report DISCONNECTED.
         */
        private const val DISCONNECT_TIMEOUT_MS = 2500L
    }
}
