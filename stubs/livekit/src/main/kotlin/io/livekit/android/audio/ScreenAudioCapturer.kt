// Stand-in for LiveKit's Android client, without media, for builds and tests here (the real
// client and its WebRTC build are not available; only what the app calls is declared).
package io.livekit.android.audio

import io.livekit.android.room.track.LocalVideoTrack

/** Receives the microphone track's audio buffers (none here). */
interface AudioBufferCallback

/** Mixes captured playback audio into the microphone; without media it only keeps its settings. */
class ScreenAudioCapturer private constructor() : AudioBufferCallback {

    var gainLevel: Float = 1f
        private set
    var released: Boolean = false
        private set

    fun setGain(gain: Float) {
        gainLevel = gain
    }

    fun releaseAudioResources() {
        released = true
    }

    companion object {
        fun createFromScreenShareTrack(track: LocalVideoTrack): ScreenAudioCapturer? =
            if (track.stopped) null else ScreenAudioCapturer()
    }
}
