/*
 * Cleanup for a Compose DisposableEffect that releases the voice player and clears the shared
 * playing key.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.util.VoicePlayer

/** DisposableEffect onDispose 释放语音播放器并清空播放 key */
internal class ReleasePlayerOnDispose(
    private val player: VoicePlayer,
    private val playingKeyDelegate: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
        // Cleared after release so no item still looks like it is playing.
        playingKeyDelegate.value = null
    }
}
