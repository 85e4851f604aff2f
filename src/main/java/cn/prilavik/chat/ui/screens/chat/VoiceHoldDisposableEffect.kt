/*
 * Cleanup for a voice-hold effect: cancels any timer job, releases the recorder, then marks the
 * recording state inactive.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.util.VoiceRecorder
import kotlinx.coroutines.Job

internal class VoiceHoldDisposableEffect(
    private val recorder: VoiceRecorder,
    private val state: VoiceRecordingState,
    private val timer: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // 离开组合时停止计时并释放录音器。
        timer.value?.cancel()
        recorder.release()
        state.active = false
    }
}
