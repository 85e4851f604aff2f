// Stand-in for LiveKit's Android client, without media, for builds and tests here (the real
// client and its WebRTC build are not available; only what the app calls is declared).
package io.livekit.android.room.track

import io.livekit.android.audio.AudioBufferCallback
import java.util.concurrent.atomic.AtomicLong
import livekit.org.webrtc.VideoSink

abstract class Track internal constructor(val name: String) {

    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE }

    /**
     * Each track gets a made-up sid from a process-wide counter when it is constructed. In
     * LiveKit, the server assigns a track's sid.
     */
    val sid: String? = "TR_stub_" + nextSid.incrementAndGet()

    var stopped: Boolean = false
        private set

    open fun stop() {
        stopped = true
    }

    private companion object {
        val nextSid = AtomicLong()
    }
}

/** A track as published by a participant. */
class TrackPublication internal constructor(
    val track: Track?,
    val source: Track.Source,
) {
    var muted: Boolean = false
        internal set
}

open class VideoTrack internal constructor(name: String) : Track(name) {
    private val sinks = LinkedHashSet<VideoSink>()

    /** Sinks are kept, but no frame ever reaches them. */
    fun addRenderer(renderer: VideoSink) {
        synchronized(sinks) { sinks.add(renderer) }
    }

    fun removeRenderer(renderer: VideoSink) {
        synchronized(sinks) { sinks.remove(renderer) }
    }
}

class LocalVideoTrack internal constructor(
    name: String,
    position: CameraPosition?,
    private val onStop: (() -> Unit)?,
) : VideoTrack(name) {

    var position: CameraPosition? = position
        private set

    /**
     * This only flips the recorded position. Unlike LiveKit, no camera is opened or switched.
     */
    fun switchCamera() {
        position = if (position == CameraPosition.BACK) CameraPosition.FRONT else CameraPosition.BACK
    }

    override fun stop() {
        val wasStopped = stopped
        super.stop()
        if (!wasStopped) onStop?.invoke()
    }
}

open class AudioTrack internal constructor(name: String) : Track(name)

class LocalAudioTrack internal constructor(name: String) : AudioTrack(name) {
    var bufferCallback: AudioBufferCallback? = null
        private set

    /**
     * The callback is only kept and is never called, since no audio buffers exist here.
     */
    fun setAudioBufferCallback(callback: AudioBufferCallback?) {
        bufferCallback = callback
    }
}

enum class CameraPosition { FRONT, BACK }

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
)

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

interface VideoPreset {
    val capture: VideoCaptureParameter
    val encoding: VideoEncoding
}

enum class ScreenSharePresets(
    override val capture: VideoCaptureParameter,
    override val encoding: VideoEncoding,
) : VideoPreset {
    H360_FPS15(VideoCaptureParameter(640, 360, 15), VideoEncoding(200_000, 15)),
    H1080_FPS30(VideoCaptureParameter(1920, 1080, 30), VideoEncoding(2_500_000, 30)),
}
