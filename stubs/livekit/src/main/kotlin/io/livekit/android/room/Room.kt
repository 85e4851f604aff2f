// Stand-in for LiveKit's Android client, without media, for builds and tests here (the real
// client and its WebRTC build are not available; only what the app calls is declared).
package io.livekit.android.room

import android.content.Context
import android.util.Base64
import io.livekit.android.ConnectOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * A room without a media server: [connect] accepts any url and token, makes the local participant
 * from the token (a JWT's "sub"/"name"/"video.room" claims when it is one), and never sees remote
 * participants. Track changes of the local participant are reported as events.
 */
class Room internal constructor(@Suppress("unused") private val context: Context) {

    enum class State { DISCONNECTED, CONNECTING, CONNECTED }

    /** Holder of the event stream ([events]). */
    class Events internal constructor(flow: MutableSharedFlow<RoomEvent>) {
        val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }

    /** Audio processing; nothing to start without media. */
    class AudioHandler internal constructor() {
        var started: Boolean = false
            private set
        fun start() { started = true }
        fun stop() { started = false }
    }

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: Events = Events(eventFlow)

    var videoTrackCaptureDefaults: LocalVideoTrackOptions = LocalVideoTrackOptions()
    var audioTrackCaptureDefaults: LocalAudioTrackOptions = LocalAudioTrackOptions()
    var adaptiveStream: Boolean = false
    var dynacast: Boolean = false

    val audioHandler: AudioHandler = AudioHandler()

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    var name: String? = null
        private set

    var localParticipant: LocalParticipant = LocalParticipant(this, Participant.Identity(""), null)
        private set

    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()

    /** Other clients' participants: none comes by itself, as there is no media server (see [connectRemote]). */
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes

    /**
     * Stand-in only: another client's participant joins this connected room with its microphone
     * published (no media), as a media server would announce it; [disconnectRemote] lets it leave.
     */
    fun connectRemote(identity: String, name: String? = null): RemoteParticipant {
        val p = RemoteParticipant(Participant.Identity(identity), name)
        p.publications[Track.Source.MICROPHONE] = TrackPublication(null, Track.Source.MICROPHONE)
        remotes[Participant.Identity(identity)] = p
        emit(RoomEvent.ParticipantConnected(this, p))
        return p
    }

    fun disconnectRemote(identity: String) {
        val p = remotes.remove(Participant.Identity(identity)) ?: return
        emit(RoomEvent.ParticipantDisconnected(this, p))
    }

    val activeSpeakers: List<Participant> get() = emptyList()

    private var released = false

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        check(!released) { "room released" }
        state = State.CONNECTING
        val claims = jwtClaims(token)
        name = claims?.optJSONObject("video")?.optString("room")?.takeIf { it.isNotBlank() }
        val identity = claims?.optString("sub")?.takeIf { it.isNotBlank() } ?: "local"
        val displayName = claims?.optString("name")?.takeIf { it.isNotBlank() }
        localParticipant = LocalParticipant(this, Participant.Identity(identity), displayName)
        state = State.CONNECTED
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        localParticipant.unpublishAll()
        remotes.clear()
        state = State.DISCONNECTED
        emit(RoomEvent.Disconnected(this))
    }

    fun release() {
        if (state != State.DISCONNECTED) disconnect()
        released = true
    }

    fun initVideoRenderer(renderer: SurfaceViewRenderer) {
        renderer.init()
    }

    internal fun emit(event: RoomEvent) {
        eventFlow.tryEmit(event)
    }

    private fun jwtClaims(token: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        return runCatching {
            val json = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            JSONObject(json)
        }.getOrNull()
    }
}
