/*
 * Brings up media for a call by taking SFU details from the call or fetching them, connecting the
 * live room, then enabling the mic and, for video calls, the camera. Results go to _mediaState and
 * emit, and isCurrentActive is rechecked after suspending steps.
 */
package cn.prilavik.chat.data.call

import cn.prilavik.chat.data.model.Call
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * 拉取 SFU 信息并连接房间，开启麦克风，视频通话时开启摄像头。
 *
 * 连接前后都会校验通话是否仍处于活动状态（拉取 SFU 或连接期间用户可能已结束通话）。
 */
internal suspend fun CallCenter.connectMediaFor(call: Call) {
    try {
        val sfu = call.sfu ?: fetchSfu(call.id)
        if (!isCurrentActive(call.id)) return
        if (sfu == null || !sfu.ready) {
            _mediaState.value = CallMediaState(CallMediaStatus.UNCONFIGURED, "媒体服务未配置")
            emit("媒体服务未配置")
            return
        }
        live.connect(sfu.url, sfu.token)
        // 连接期间用户挂断：不发麦/摄像头，直接断开
        if (!isCurrentActive(call.id)) {
            live.disconnect()
            return
        }
        live.setMic(true)
        if (!live.micOn.value) {
            // Only when the mic is still off: two more attempts, 400 ms apart, with errors
            // swallowed.
            repeat(2) {
                delay(400)
                runCatching { live.setMic(true) }.getOrDefault(false)
            }
        }
        if (call.isVideo) {
            // A thrown error counts as false, and cam keeps the outcome of the last attempt.
            var cam = runCatching { live.setCamera(true) }.getOrDefault(false)
            if (!cam) {
                repeat(2) {
                    delay(400)
                    cam = runCatching { live.setCamera(true) }.getOrDefault(false)
                }
            }
            if (!cam) {
                emit("摄像头开启失败，可稍后重试")
            }
        }
        _mediaState.value = CallMediaState(CallMediaStatus.CONNECTED)
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a media failure.
        throw e
    } catch (e: Exception) {
        // If the call ended meanwhile, the error is dropped without a disconnect or a state
        // change.
        if (!isCurrentActive(call.id)) return
        live.disconnect()
        _mediaState.value = CallMediaState(
            CallMediaStatus.FAILED,
            e.message ?: "连接媒体服务器失败",
        )
        emit("连接媒体服务器失败：${e.message ?: "网络异常"}")
    }
}
