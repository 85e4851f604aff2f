/*
 * Drives one press-and-hold voice gesture: after the first down it calls voiceHoldBarStart, then
 * tracks the pointer until it is lifted, setting cancelHint while it sits more than 55dp above the
 * down point, and finally calls voiceHoldBarFinish.
 */
package cn.prilavik.chat.ui.screens.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import cn.prilavik.chat.util.VoiceRecorder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun AwaitPointerEventScope.awaitVoiceHoldGesture(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceRecorder,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    permanentlyDenied: MutableState<Boolean>,
    showPermissionDenied: MutableState<Boolean>,
    currentOnError: State<(String) -> Unit>,
    seconds: MutableIntState,
    cancelHint: MutableState<Boolean>,
    timer: MutableState<Job?>,
    currentOnSend: State<(File, Int) -> Unit>,
) {
    // The down position is the reference point for measuring the upward slide.
    val down = awaitFirstDown()
    voiceHoldBarStart(
        context,
        permissionLauncher,
        recorder,
        scope,
        recording,
        hasPermission,
        permanentlyDenied,
        showPermissionDenied,
        currentOnError,
        seconds,
        cancelHint,
        timer,
        currentOnSend,
    )
    do {
        val event = awaitPointerEvent()
        // An event with no changes ends tracking as if the pointer had been lifted.
        val change = event.changes.firstOrNull() ?: break
        // 上滑超过 55dp 时提示取消
        cancelHint.value = down.position.y - change.position.y > 55.dp.toPx()
    } while (change.pressed)
    // Uses the hint from the last event: at density 2, down y=500 and last y=380 give 120px >
    // 110px, so sameAsRecordingStart is false.
    voiceHoldBarFinish(
        recorder = recorder,
        recording = recording,
        timer = timer,
        seconds = seconds,
        cancelHint = cancelHint,
        currentOnSend = currentOnSend,
        currentOnError = currentOnError,
        sameAsRecordingStart = !cancelHint.value,
    )
}
