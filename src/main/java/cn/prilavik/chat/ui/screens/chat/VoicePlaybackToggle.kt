/*
 * Toggles voice playback for one message, using playingKey as the shared record of which message
 * is playing. Invoking it on the message that is playing stops it. Invoking it on any other
 * message starts that message and marks it as playing.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.util.VoicePlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VoicePlaybackToggle(
    private val message: Message,
    private val player: VoicePlayer,
    private val scope: CoroutineScope,
    private val playingKey: MutableState<String?>,
    private val snack: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        val key = message.localKey
        // The comparison is by local key, so only the message currently marked as playing takes
        // the stop branch.
        if (playingKey.value == key) {
            player.stop()
            playingKey.value = null
        } else {
            // The lambda given to play clears playingKey, and playingKey is set only after play
            // returns true.
            val ok = player.play(message.displayMedia) {
                playingKey.value = null
            }
            if (ok) {
                playingKey.value = key
            } else {
                // On a false return, playingKey keeps its old value and a snackbar is shown from a
                // coroutine.
                scope.launch { snack.showSnackbar("语音播放失败") }
            }
        }
    }
}
