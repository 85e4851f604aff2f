// Stand-in for LiveKit's Android client, without media, for builds and tests here (the real
// client and its WebRTC build are not available; only what the app calls is declared).
package io.livekit.android.renderer

import android.content.Context
import android.view.View
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

/** A plain view that draws nothing; it records its settings and the frames it would show. */
class SurfaceViewRenderer(context: Context) : View(context), VideoSink {

    var initialized: Boolean = false
        private set
    var scaling: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
        private set
    var mirrored: Boolean = false
        private set
    var framesRendered: Long = 0
        private set

    internal fun init() {
        initialized = true
    }

    override fun onFrame(frame: VideoFrame) {
        framesRendered++
    }

    fun setScalingType(type: RendererCommon.ScalingType) {
        scaling = type
    }

    fun setMirror(mirror: Boolean) {
        mirrored = mirror
    }

    fun release() {
        initialized = false
    }
}
