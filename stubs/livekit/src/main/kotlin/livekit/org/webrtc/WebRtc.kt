// Stand-in for LiveKit's Android client, without media, for builds and tests here (the real
// client and its WebRTC build are not available; only what the app calls is declared).
package livekit.org.webrtc

/** One decoded video frame; only its rotated size is read by the app. */
class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int)

/** Receives video frames. No frames are produced in this stand-in. */
interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}

class RtpParameters private constructor() {
    enum class DegradationPreference { MAINTAIN_RESOLUTION }
}
