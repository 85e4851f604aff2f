/*
 * Tears down the player when its Compose effect leaves composition.
 */
package cn.prilavik.chat.ui.screens.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseEffect(
    private val player: ExoPlayer?,
    private val listener: VideoPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is detached before release, so the player being released no longer drives
        // it.
        player?.removeListener(listener)
        player?.release()
    }
}
