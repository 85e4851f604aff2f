/*
 * Runs one LiveKit room session for a multi-person voice meeting with screen sharing, and shows
 * its status to the UI as read-only StateFlows. connect takes a mutex, tears down any previous
 * room, then builds and connects a new one. It then turns on the speaker and the mic and starts
 * two coroutines on the main-thread scope: one collects room events and one polls participants.
 * Both coroutines rebuild the flows through refreshTracks and refreshParticipants, which read the
 * shared `current` room and remoteScreenOwnerId. Screen sharing publishes a 1080p capture with a
 * 360p simulcast layer and, on Android Q and later, mixes screen audio into the microphone track.
 * teardownLocked and shutdown both stop the jobs, release the room and reset the flows to their
 * idle values.
 */
package cn.prilavik.chat.live

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.util.Log

import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.ScreenSharePresets
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.audio.ScreenAudioCapturer
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import livekit.org.webrtc.RtpParameters

/** LiveKit 会议房间：多人语音 + 屏幕共享（1080p 采集 + 360p 简流）。 */
class MeetingRoom(context: Context) {
    companion object {
        private const val TAG = "MeetingRoom"
        /**
         * Upper bound on how long teardown waits for the room to report DISCONNECTED before
         * releasing it anyway.
         */
        private const val DISCONNECT_TIMEOUT_MS = 2500L
        /**
         * The event handler's fallback branch only refreshes tracks, so changes to a participant's
         * mic mute state reach the participant list through this poll.
         */
        private const val PARTICIPANT_POLL_MS = 700L
    }

    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Coroutines launched here start on the main thread. SupervisorJob keeps a failure in the
     * event job from cancelling the polling job, and the reverse.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Only connect takes this lock, so a second connect waits for the first one's teardown and
     * setup. shutdown and the toggles do not take it.
     */
    private val lock = Mutex()
    /**
     * The room that every refresh, toggle and event filter reads; events from any other room are
     * dropped.
     */
    private var current: Room? = null
    private var eventJob: Job? = null
    private var participantJob: Job? = null
    private var screenAudioCapturer: ScreenAudioCapturer? = null

    private val _state = MutableStateFlow(MeetingState.IDLE)
    val state: StateFlow<MeetingState> = _state.asStateFlow()

    private val _room = MutableStateFlow<Room?>(null)
    val roomState: StateFlow<Room?> = _room.asStateFlow()

    /**
     * Unlike roomState, this is set as soon as connect creates the room, so it already returns the
     * room while the state is CONNECTING.
     */
    val room: Room?
        get() = current

    private val _micOn = MutableStateFlow(false)
    val micOn: StateFlow<Boolean> = _micOn.asStateFlow()

    private val _screenOn = MutableStateFlow(false)
    val screenOn: StateFlow<Boolean> = _screenOn.asStateFlow()

    private val _remoteScreen = MutableStateFlow<VideoTrack?>(null)
    val remoteScreen: StateFlow<VideoTrack?> = _remoteScreen.asStateFlow()

    /** 当前远端投屏者的名称（无远端投屏时为空）。 */
    private val _remoteScreenOwner = MutableStateFlow("")
    val remoteScreenOwner: StateFlow<String> = _remoteScreenOwner.asStateFlow()

    private val _participantCount = MutableStateFlow(0)
    val participantCount: StateFlow<Int> = _participantCount.asStateFlow()

    private val _participants = MutableStateFlow<List<MeetingParticipant>>(emptyList())
    val participants: StateFlow<List<MeetingParticipant>> = _participants.asStateFlow()

    private val _screenShareError = MutableStateFlow<String?>(null)
    val screenShareError: StateFlow<String?> = _screenShareError.asStateFlow()

    /**
     * Identity of the participant whose track is in _remoteScreen, kept so refreshTracks can tell
     * whether that participant has left.
     */
    private var remoteScreenOwnerId = ""

    /**
     * Each connect gets a fresh room with noise suppression, echo cancellation and auto gain on
     * mic capture, adaptiveStream off and dynacast on.
     */
    private fun createRoom(): Room =
        LiveKit.create(appContext).apply {
            audioTrackCaptureDefaults =
                LocalAudioTrackOptions(
                    noiseSuppression = true,
                    echoCancellation = true,
                    autoGainControl = true,
                )
            adaptiveStream = false
            dynacast = true
        }

    suspend fun connect(url: String, token: String) {
        lock.withLock {
            // Releases the previous room first, so only one room is live at a time.
            teardownLocked()
            _state.value = MeetingState.CONNECTING
            val r = createRoom()
            current = r
            try {
                r.connect(url, token, ConnectOptions(autoSubscribe = true))
                _state.value = MeetingState.CONNECTED
                _room.value = r
                // Audio handler start and mic enable may fail without aborting the connection. A
                // throw from the later steps still lands in the catch below and undoes the
                // connect.
                runCatching { r.audioHandler.start() }
                setSpeaker(true)
                runCatching { setMic(true) }
                startEvents(r)
                startParticipantPolling()
                refreshTracks()
                refreshParticipants()
                Log.i(TAG, "connected room=${r.name}")
            } catch (e: Throwable) {
                _state.value = MeetingState.IDLE
                _room.value = null
                // Identity check before clearing, so only this attempt's room is cleared from
                // current.
                if (current === r) {
                    current = null
                }
                runCatching { r.disconnect() }
                runCatching { r.release() }
                Log.w(TAG, "connect failed", e)
                // Rethrown after cleanup so the caller sees the failure; withLock still releases
                // the mutex.
                throw e
            }
        }
    }

    /**
     * Caller must hold the lock. Jobs are cancelled first so no handler writes the flows while the
     * room goes away. Screen audio is detached while current still points at the room, because
     * stopScreenAudio finds the mic track through current.
     */
    private suspend fun teardownLocked() {
        eventJob?.cancel()
        eventJob = null
        participantJob?.cancel()
        participantJob = null
        stopScreenAudio()
        val r = current
        // DISCONNECTING is emitted even when there is no room, then IDLE at the end.
        _state.value = MeetingState.DISCONNECTING
        if (r != null) {
            runCatching { r.audioHandler.stop() }
            if (r.state != Room.State.DISCONNECTED) {
                runCatching { r.disconnect() }
                // Checks every 50 ms for at most 2500 ms, roughly 50 checks. On timeout, release
                // runs with the room in whatever state it reached.
                withTimeoutOrNull(DISCONNECT_TIMEOUT_MS) {
                    while (r.state != Room.State.DISCONNECTED) {
                        delay(50L)
                    }
                }
            }
            runCatching { r.release() }
        }
        current = null
        clearState()
        _state.value = MeetingState.IDLE
        // Undoes the MODE_IN_COMMUNICATION and speakerphone settings that setSpeaker applied
        // during connect.
        restoreAudioMode()
    }

    private fun clearState() {
        _room.value = null
        _micOn.value = false
        _screenOn.value = false
        _remoteScreen.value = null
        _remoteScreenOwner.value = ""
        _participantCount.value = 0
        _participants.value = emptyList()
        _screenShareError.value = null
    }

    /**
     * Non-suspending teardown: it takes no lock and does not wait for DISCONNECTED before release.
     */
    fun shutdown() {
        eventJob?.cancel()
        eventJob = null
        participantJob?.cancel()
        participantJob = null
        stopScreenAudio()
        val r = current
        // Cleared only after stopScreenAudio has used it to reach the mic track. Any event still
        // delivered then fails the `r !== current` check.
        current = null
        if (r != null) {
            runCatching { r.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)?.track?.stop() }
            _state.value = MeetingState.DISCONNECTING
            runCatching { r.audioHandler.stop() }
            runCatching { r.disconnect() }
            runCatching { r.release() }
        }
        clearState()
        _state.value = MeetingState.IDLE
    }

    /**
     * Each event triggers a refresh that matches its kind. The collector lives until cancelled or
     * until the event flow throws.
     */
    private fun startEvents(r: Room) {
        eventJob?.cancel()
        eventJob =
            scope.launch {
                try {
                    r.events.events.collect { e ->
                        if (r !== current) {
                            return@collect
                        }
                        when (e) {
                            is RoomEvent.Disconnected -> {
                                participantJob?.cancel()
                                participantJob = null
                                stopScreenAudio()
                                _state.value = MeetingState.IDLE
                                _room.value = null
                                _micOn.value = false
                                _screenOn.value = false
                                _remoteScreen.value = null
                                _remoteScreenOwner.value = ""
                                remoteScreenOwnerId = ""
                                _participantCount.value = 0
                                _participants.value = emptyList()
                            }
                            is RoomEvent.TrackUnpublished -> {
                                // A remote share ending clears the shown remote screen at once.
                                // Our own share ending detaches screen audio, since the capturer
                                // was built from our screen track.
                                if (e.publication.source == Track.Source.SCREEN_SHARE) {
                                    if (e.participant.identity?.value != r.localParticipant.identity?.value) {
                                        clearRemoteScreen()
                                    } else {
                                        stopScreenAudio()
                                    }
                                }
                                refreshTracks()
                            }
                            is RoomEvent.ParticipantConnected,
                            is RoomEvent.ParticipantDisconnected,
                            is RoomEvent.ParticipantNameChanged,
                            -> {
                                // Joins, leaves and renames change the count, the list and
                                // possibly the remote screen owner.
                                refreshTracks()
                                refreshParticipants()
                            }
                            is RoomEvent.ActiveSpeakersChanged -> refreshParticipants()
                            else -> refreshTracks()
                        }
                    }
                } catch (ce: CancellationException) {
                    // Rethrown so cancellation ends the job normally. Any other error stops
                    // collection with a log and leaves the flows as they were.
                    throw ce
                } catch (te: Throwable) {
                    Log.w(TAG, "room events stopped", te)
                }
            }
    }

    /**
     * Returns false without calling the SDK unless connected. A thrown enable error is logged and
     * also counts as false.
     */
    suspend fun setMic(on: Boolean): Boolean {
        val r = current ?: return false
        if (r.state != Room.State.CONNECTED) {
            return false
        }
        val ok =
            runCatching { r.localParticipant.setMicrophoneEnabled(on) }
                .onFailure { e -> Log.w(TAG, "setMicrophoneEnabled($on) failed", e) }
                .getOrDefault(false)
        // _micOn changes only when the call succeeds; a failed toggle leaves it as it was.
        if (ok) _micOn.value = on
        // While screen audio is active, the capturer is attached again to the track now behind the
        // microphone publication, so screen sound keeps being mixed once the mic is back on.
        if (ok && on) {
            screenAudioCapturer?.let { cap ->
                runCatching {
                    (r.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack)
                        ?.setAudioBufferCallback(cap)
                }.onFailure { e -> Log.w(TAG, "re-attach screen audio failed", e) }
            }
        }
        refreshTracks()
        return ok
    }

    /**
     * @param resultData MediaProjectionManager 授权结果 Intent。
     * @return 是否真正开启（权限/MediaProjection 失败时为 false，不上浮异常）。
     */
    suspend fun startScreenShare(resultData: Intent): Boolean {
        // Cleared at the start so a message from an earlier attempt is not shown for this one.
        _screenShareError.value = null
        val r = current
        if (r == null || r.state != Room.State.CONNECTED) {
            _screenShareError.value = "会议尚未连接，请稍后重试"
            return false
        }
        // Capture at 1080p 30 fps and encode the top layer at 2.5 Mbps and 30 fps, plus a 360p 15
        // fps simulcast layer. MAINTAIN_RESOLUTION makes WebRTC lower the frame rate rather than
        // the resolution when bandwidth drops. If the presets fail to apply, the failure is logged
        // and sharing goes ahead anyway.
        runCatching {
            r.localParticipant.setScreenShareTrackCaptureDefaults(
                LocalVideoTrackOptions(
                    isScreencast = true,
                    captureParams = ScreenSharePresets.H1080_FPS30.capture,
                ),
            )
            r.localParticipant.setScreenShareTrackPublishDefaults(
                VideoTrackPublishDefaults(
                    videoEncoding = VideoEncoding(2_500_000, 30),
                    simulcast = true,
                    degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION,
                    simulcastLayers =
                        listOf(
                            ScreenSharePresets.H360_FPS15,
                        ),
                ),
            )
        }.onFailure { e -> Log.w(TAG, "apply screen share presets failed", e) }

        val ok =
            runCatching {
                // The projection result Intent is handed to the SDK. onStop only lowers the flag
                // when capture ends outside this class, and the next refreshTracks recomputes it
                // from the publication.
                r.localParticipant.setScreenShareEnabled(
                    true,
                    ScreenCaptureParams(
                        mediaProjectionPermissionResultData = resultData,
                        onStop = {
                            _screenOn.value = false
                        },
                    ),
                )
            }
                .onFailure { e ->
                    Log.w(TAG, "setScreenShareEnabled(true) failed", e)
                    // Uses the exception message when it is not blank, otherwise the class name,
                    // for example "SecurityException".
                    _screenShareError.value =
                        e.message?.takeIf { it.isNotBlank() }
                            ?: e.javaClass.simpleName
                }
                .getOrDefault(false)
        _screenOn.value = ok
        // Covers the case where the call returned false without throwing, so the UI always has a
        // reason when the share did not start.
        if (!ok && _screenShareError.value == null) {
            _screenShareError.value = "系统未返回录屏画面，请重新授权"
        }
        if (!ok) {
            refreshTracks()
            return false
        }

        // The mic is forced on because startScreenAudio needs a microphone track to attach the
        // capturer to; without one it returns without mixing.
        runCatching { r.localParticipant.setMicrophoneEnabled(true) }
            .onSuccess { _micOn.value = true }
            .onFailure { e -> Log.w(TAG, "enable mic after share failed", e) }
        startScreenAudio(r)
        refreshTracks()
        return ok
    }

    fun clearScreenShareError() {
        _screenShareError.value = null
    }

    /**
     * Needs API 29 for playback capture. It returns quietly if either the screen or the mic track
     * is missing, or if no capturer can be created.
     */
    private suspend fun startScreenAudio(r: Room) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }
        stopScreenAudio()
        val video =
            (r.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)?.track as? LocalVideoTrack)
                ?: return
        val mic =
            (r.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack)
                ?: return
        val cap = ScreenAudioCapturer.createFromScreenShareTrack(video)
        if (cap == null) {
            Log.w(TAG, "create screen audio capturer failed")
            return
        }
        cap.setGain(0.8f)
        // The mic track passes its buffers to the capturer, which mixes screen audio into what the
        // microphone publishes.
        mic.setAudioBufferCallback(cap)
        screenAudioCapturer = cap
        Log.i(TAG, "screen audio attached to mic track")
    }

    /**
     * Each step tolerates a missing mic track or capturer, so it runs on every path that ends
     * sharing or the room. It must run before current is cleared.
     */
    private fun stopScreenAudio() {
        runCatching {
            (current?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack)
                ?.setAudioBufferCallback(null)
        }
        runCatching { screenAudioCapturer?.releaseAudioResources() }
        screenAudioCapturer = null
    }

    suspend fun stopScreenShare(): Boolean {
        val r = current ?: return false
        if (r.state != Room.State.CONNECTED) {
            return false
        }
        val ok =
            runCatching { r.localParticipant.setScreenShareEnabled(false) }
                .onFailure { e -> Log.w(TAG, "setScreenShareEnabled(false) failed", e) }
                .getOrDefault(false)
        if (ok) {
            _screenOn.value = false
        }
        // Screen audio is detached even if disabling the share failed.
        stopScreenAudio()
        refreshTracks()
        return ok
    }

    /**
     * Sets communication mode before routing to the speakerphone. Errors are logged, not thrown.
     */
    fun setSpeaker(on: Boolean) {
        runCatching {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = on
        }.onFailure { e -> Log.w(TAG, "setSpeaker($on) failed", e) }
    }

    private fun restoreAudioMode() {
        runCatching {
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }.onFailure { e -> Log.w(TAG, "restoreAudioMode failed", e) }
    }

    /**
     * Refreshes right away, then every 700 ms until the job is cancelled.
     */
    private fun startParticipantPolling() {
        participantJob?.cancel()
        participantJob =
            scope.launch {
                while (true) {
                    refreshParticipants()
                    delay(PARTICIPANT_POLL_MS)
                }
            }
    }

    /**
     * Builds the list with the local participant first, then the remotes. It publishes only when
     * the list differs by equals from the current value, which avoids an emission on every poll.
     */
    private fun refreshParticipants() {
        val r = current
        if (r == null) {
            if (_participants.value.isNotEmpty()) {
                _participants.value = emptyList()
            }
            return
        }
        // Blank identities are dropped, so an empty local or remote id never counts as speaking
        // through this set.
        val activeIds =
            r.activeSpeakers
                .mapNotNull { it.identity?.value?.takeIf { id -> id.isNotBlank() } }
                .toSet()
        val local = r.localParticipant
        val list = ArrayList<MeetingParticipant>(r.remoteParticipants.size + 1)
        val localId = local.identity?.value ?: ""
        val localMic = local.getTrackPublication(Track.Source.MICROPHONE)
        // A blank local name is shown as the fixed fallback string.
        val localName = local.name.orEmpty().ifBlank { "我" }
        list +=
            MeetingParticipant(
                identity = localId,
                name = localName,
                speaking = local.isSpeaking || activeIds.contains(localId),
                isLocal = true,
                muted = localMic == null || localMic.muted,
                micPublished = localMic != null,
            )
        r.remoteParticipants.values.forEach { p ->
            val pid = p.identity?.value ?: ""
            val mic = p.getTrackPublication(Track.Source.MICROPHONE)
            list +=
                MeetingParticipant(
                    identity = pid,
                    name = p.name.orEmpty().ifBlank { pid },
                    speaking = p.isSpeaking || activeIds.contains(pid),
                    isLocal = false,
                    muted = mic == null || mic.muted,
                    micPublished = mic != null,
                )
        }
        if (list != _participants.value) {
            _participants.value = list
        }
    }

    private fun refreshTracks() {
        val r = current
        if (r == null) {
            _remoteScreen.value = null
            _remoteScreenOwner.value = ""
            _participantCount.value = 0
            _screenOn.value = false
            if (_participants.value.isNotEmpty()) {
                _participants.value = emptyList()
            }
            return
        }
        // The count includes the local participant: two remotes give 3.
        _participantCount.value = r.remoteParticipants.size + 1
        val local = r.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)
        _screenOn.value = local != null && !local.muted

        // Takes the first remote participant with an unmuted, available screen video track. If
        // several are sharing, only that one is shown.
        val remote =
            r.remoteParticipants.values
                .firstNotNullOfOrNull { participant ->
                    val pub = participant.getTrackPublication(Track.Source.SCREEN_SHARE)
                    val track = pub?.track as? VideoTrack
                    if (pub != null && !pub.muted && track != null) {
                        participant to track
                    } else {
                        null
                    }
                }
        // Three cases. If a share is found, it is shown. If none is found and none was shown, the
        // owner is cleared. If none is found but one is still shown, it stays unless its owner has
        // left; it is otherwise cleared by TrackUnpublished.
        if (remote != null) {
            _remoteScreen.value = remote.second
            _remoteScreenOwner.value = remote.first.name.orEmpty()
            remoteScreenOwnerId = remote.first.identity?.value ?: ""
        } else if (_remoteScreen.value == null) {
            _remoteScreenOwner.value = ""
            remoteScreenOwnerId = ""
        } else if (remoteScreenOwnerId.isNotEmpty()) {
            val still =
                r.remoteParticipants.values.any { p ->
                    p.identity?.value == remoteScreenOwnerId
                }
            if (!still) {
                clearRemoteScreen()
            }
        }
    }

    /**
     * Clears the shown remote screen together with its owner's name and identity.
     */
    private fun clearRemoteScreen() {
        _remoteScreen.value = null
        _remoteScreenOwner.value = ""
        remoteScreenOwnerId = ""
    }
}
