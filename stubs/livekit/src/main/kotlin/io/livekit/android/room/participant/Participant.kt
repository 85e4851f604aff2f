// Stand-in for LiveKit's Android client, without media, for builds and tests here (the real
// client and its WebRTC build are not available; only what the app calls is declared).
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import livekit.org.webrtc.RtpParameters

open class Participant internal constructor(identity: Identity?, name: String?) {

    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = identity
        internal set
    var name: String? = name
        internal set
    /**
     * Nothing in this stub ever sets this, so it stays false; LiveKit updates it from the server's
     * speaker reports.
     */
    var isSpeaking: Boolean = false
        internal set

    internal val publications = LinkedHashMap<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class RemoteParticipant internal constructor(identity: Identity?, name: String?) : Participant(identity, name)

/** Publish defaults for screen share video. */
data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val degradationPreference: RtpParameters.DegradationPreference? = null,
    val simulcastLayers: List<VideoPreset> = emptyList(),
)

/**
 * The local participant. Enabling a source publishes a track without media (or unmutes the one
 * already published); disabling mutes the camera and microphone and unpublishes a screen share.
 */
class LocalParticipant internal constructor(
    private val room: Room,
    identity: Identity?,
    name: String?,
) : Participant(identity, name) {

    private var screenShareCaptureOptions = LocalVideoTrackOptions(isScreencast = true)
    /**
     * These defaults are stored but never read, so no encoding or simulcast setting reaches a
     * track, unlike LiveKit, which applies its publish defaults when it publishes.
     */
    private var screenSharePublishOptions = VideoTrackPublishDefaults()

    fun setScreenShareTrackCaptureDefaults(options: LocalVideoTrackOptions) {
        screenShareCaptureOptions = options
    }

    fun setScreenShareTrackPublishDefaults(defaults: VideoTrackPublishDefaults) {
        screenSharePublishOptions = defaults
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean =
        setSourceEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean =
        setSourceEnabled(Track.Source.CAMERA, enabled)

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        if (room.state != Room.State.CONNECTED) return false
        if (enabled) {
            if (screenCaptureParams == null) return false
            val existing = publications[Track.Source.SCREEN_SHARE]
            if (existing != null) return true
            // The projection grant in the params is never read and nothing is captured. LiveKit
            // starts screen capture from that grant.
            val track = LocalVideoTrack("screen", screenShareCaptureOptions.position, screenCaptureParams.onStop)
            publish(TrackPublication(track, Track.Source.SCREEN_SHARE))
        } else {
            val pub = publications.remove(Track.Source.SCREEN_SHARE) ?: return true
            pub.track?.stop()
            room.emit(RoomEvent.TrackUnpublished(room, pub, this))
        }
        return true
    }

    private fun setSourceEnabled(source: Track.Source, enabled: Boolean): Boolean {
        if (room.state != Room.State.CONNECTED) return false
        val pub = publications[source]
        if (pub == null) {
            if (!enabled) return true
            val track = when (source) {
                Track.Source.CAMERA -> LocalVideoTrack("camera", room.videoTrackCaptureDefaults.position, null)
                else -> LocalAudioTrack("microphone")
            }
            publish(TrackPublication(track, source))
            return true
        }
        if (pub.muted == !enabled) return true
        pub.muted = !enabled
        room.emit(
            if (enabled) RoomEvent.TrackUnmuted(room, pub, this)
            else RoomEvent.TrackMuted(room, pub, this)
        )
        return true
    }

    private fun publish(pub: TrackPublication) {
        publications[pub.source] = pub
        room.emit(RoomEvent.TrackPublished(room, pub, this))
    }

    internal fun unpublishAll() {
        val all = publications.values.toList()
        publications.clear()
        all.forEach { pub ->
            pub.track?.stop()
            room.emit(RoomEvent.TrackUnpublished(room, pub, this))
        }
    }
}
