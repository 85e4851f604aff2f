/*
 * Wraps a renderer as a VideoSink: every frame is forwarded to it first, then non-zero size
 * changes and the first frame trigger the two callbacks.
 */
package cn.prilavik.chat.live

import android.util.Log

import io.livekit.android.renderer.SurfaceViewRenderer

import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

/** 首帧上报：用一个包装 VideoSink 转发到 renderer 并监听首帧/尺寸. */
internal class FirstFrameSink(
    private val renderer: SurfaceViewRenderer,
    private val sid: String?,
    private val onFirstFrame: () -> Unit,
    private val onVideoSize: (Int, Int) -> Unit,
) : VideoSink {
    /**
     * Set on the first frame and never cleared, so later frames skip the first-frame branch.
     */
    @Volatile private var reported = false
    @Volatile private var lastW = 0
    @Volatile private var lastH = 0

    override fun onFrame(frame: VideoFrame) {
        renderer.onFrame(frame)
        val w = frame.rotatedWidth
        val h = frame.rotatedHeight
        // Zero sizes are ignored; for example, 640x480 twice reports once, then 480x640 after
        // rotation reports again.
        if (w > 0 && h > 0 && (w != lastW || h != lastH)) {
            lastW = w
            lastH = h
            onVideoSize(w, h)
        }
        if (!reported) {
            reported = true
            Log.i("LiveVideo", "first frame sid=$sid ${w}x$h")
            onFirstFrame()
        }
    }
}
