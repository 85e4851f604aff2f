/*
 * Captures the whole set of call-overlay inputs (call state, LiveKit room and video tracks, toggle
 * flags and action callbacks) so the overlay content can be composed again later from just a
 * Composer and an Int.
 */
package cn.prilavik.chat.ui.call

import androidx.compose.runtime.Composer

import cn.prilavik.chat.data.call.CallMediaState
import cn.prilavik.chat.data.model.CallUiState

import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/**
 * The values are fixed when the object is built, so a rerun draws the overlay from the state
 * captured then, not from any newer state.
 */
internal class CallOverlayLambda7(
    val state: CallUiState,
    val index: Int,
    val mediaState: CallMediaState,
    val room: Room?,
    val track: VideoTrack?,
    val otherTrack: VideoTrack?,
    val isVideoOn: Boolean,
    val isMuted: Boolean,
    val isSpeakerOn: Boolean,
    val onAccept: () -> Unit,
    val onDecline: () -> Unit,
    val onHangup: () -> Unit,
    val onToggleMute: () -> Unit,
    val onToggleCamera: () -> Unit,
    val onSwitchCamera: () -> Unit,
    val onToggleSpeaker: () -> Unit,
    val mode: Int,
    val phase: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards every captured field in declaration order, then appends the supplied composer and
     * changed value last.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        callOverlayContent(
            state,
            index,
            mediaState,
            room,
            track,
            otherTrack,
            isVideoOn,
            isMuted,
            isSpeakerOn,
            onAccept,
            onDecline,
            onHangup,
            onToggleMute,
            onToggleCamera,
            onSwitchCamera,
            onToggleSpeaker,
            mode,
            phase,
            composer,
            changed
        )
    }
}
