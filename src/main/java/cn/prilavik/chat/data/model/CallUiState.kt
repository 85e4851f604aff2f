/*
 * Holds the state a call screen renders: the call, its phase and peer details, with flags and
 * labels recomputed on every read.
 */
package cn.prilavik.chat.data.model

data class CallUiState(
    val call: Call,
    val phase: CallPhase,
    val peerId: Long = 0,
    val peerName: String = "",
    val peerAvatar: String = "",
    val startedAt: Long = 0,
    val endedLabel: String = ""
) {
    /**
     * False once the phase moves past INCOMING_RINGING.
     */
    val incoming: Boolean get() = phase == CallPhase.INCOMING_RINGING
    val isVideo: Boolean get() = call.isVideo
    val displayName: String get() = peerName.ifBlank { "橘子用户" }
    val invitationLabel: String get() = if (isVideo) "视频通话邀请" else "语音通话邀请"
    val kindLabel: String get() = if (isVideo) "视频通话" else "语音通话"
}
