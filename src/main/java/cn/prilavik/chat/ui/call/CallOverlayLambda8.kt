/*
 * Uses the same capture-and-replay approach for callOverlayPanel, which takes no room or video
 * tracks, only call state, the mute and speaker flags and the call action callbacks.
 */
package cn.prilavik.chat.ui.call

import androidx.compose.runtime.Composer

import cn.prilavik.chat.data.call.CallMediaState
import cn.prilavik.chat.data.model.CallUiState

/**
 * The callback names differ from the content holder's (onAnswer, onMute, onCamera, onSpeaker), but
 * they are passed by position, so this order must match callOverlayPanel's parameters.
 */
internal class CallOverlayLambda8(
    val state: CallUiState,
    val index: Int,
    val mediaState: CallMediaState,
    val isMuted: Boolean,
    val isSpeakerOn: Boolean,
    val onAnswer: () -> Unit,
    val onDecline: () -> Unit,
    val onHangup: () -> Unit,
    val onMute: () -> Unit,
    val onCamera: () -> Unit,
    val onSwitchCamera: () -> Unit,
    val onSpeaker: () -> Unit,
    val mode: Int,
    val phase: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
        callOverlayPanel(
            state,
            index,
            mediaState,
            isMuted,
            isSpeakerOn,
            onAnswer,
            onDecline,
            onHangup,
            onMute,
            onCamera,
            onSwitchCamera,
            onSpeaker,
            mode,
            phase,
            composer,
            changed
        )
    }
}
