/*
 * Shows one LiveKit video track in a SurfaceViewRenderer that is kept per room and initialised
 * through the room. A FirstFrameSink, remembered per track sid, wraps that renderer and is
 * attached to the track. It forwards first-frame and size events to the caller's latest callbacks.
 * Each effect undoes its own work on dispose: releasing the renderer, or detaching the sink and
 * clearing the mirror.
 */
package cn.prilavik.chat.live

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

import livekit.org.webrtc.RendererCommon

private const val TAG = "LiveVideo"

/** 将一路 LiveKit 视频渲染到 SurfaceViewRenderer. */
@Composable
fun LiveVideoView(
    room: Room,
    track: VideoTrack?,
    mirror: Boolean = false,
    fitFill: Boolean = true,
    onFirstFrame: (() -> Unit)? = null,
    onVideoSize: ((Int, Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Updated states let the long-lived sink call the newest lambdas without being rebuilt when
    // callers pass new ones.
    val firstFrame = rememberUpdatedState(onFirstFrame)
    val videoSize = rememberUpdatedState(onVideoSize)
    // 房间变化时强制重建背后的 SurfaceViewRenderer.
    androidx.compose.runtime.key(room) {
        val renderer = remember { SurfaceViewRenderer(context) }
        // 每路 track 独立 sink; 同 track 重组时 sink 实例保持稳定, 不会反复 add/remove.
        val sink = remember(track?.sid) {
            track?.let {
                // The first-frame callback runs directly on the frame-delivering thread, while
                // size changes are posted to the main looper.
                FirstFrameSink(renderer, it.sid, { firstFrame.value?.invoke() }) { w, h ->
                    handler.post { videoSize.value?.invoke(w, h) }
                }
            }
        }
        // 每次重组重新计算.
        val fit = if (fitFill) RendererCommon.ScalingType.SCALE_ASPECT_FILL
        else RendererCommon.ScalingType.SCALE_ASPECT_FIT

        // The factory returns the remembered renderer, so the shown view is the same object the
        // effects initialise and release.
        AndroidView(factory = { renderer }, modifier = modifier)

        // Keyed on room like the outer key, so init and release happen once per renderer lifetime.
        DisposableEffect(room) {
            runCatching {
                room.initVideoRenderer(renderer)
                // fit is read when this effect runs; later fitFill changes are reapplied only by
                // the second effect after a successful attach.
                renderer.setScalingType(fit)
            }.onFailure { Log.e(TAG, "initVideoRenderer failed", it) }
            // Release failures are swallowed so disposal does not throw.
            onDispose { runCatching { renderer.release() } }
        }

        // 以 track.sid 为键.
        DisposableEffect(track?.sid, sink, mirror, fitFill) {
            // 在接入 track 之前设置镜像模式, 使其应用到后续产生的每一帧.
            runCatching { renderer.setMirror(mirror) }
            if (track != null && sink != null) {
                runCatching { track.addRenderer(sink) }
                    .onSuccess {
                        // 接入 track 成功后重申一次缩放类型.
                        runCatching { renderer.setScalingType(fit) }
                        Log.i(TAG, "attached video sid=${track.sid} mirror=$mirror")
                    }
                    .onFailure { Log.e(TAG, "attach video failed sid=${track.sid}", it) }
            }
            onDispose {
                // Removes the sink instance captured when this effect ran, which is why the sink
                // is remembered per sid.
                if (track != null) runCatching { track.removeRenderer(sink ?: renderer) }
                // 重置镜像, 使渲染器下次复用时保持常规取向.
                runCatching { renderer.setMirror(false) }
            }
        }
    }
}
