/*
 * Mirrors ExoPlayer events into Compose state holders so the screen recomposes from them. These
 * cover play and pause, the playback state, the duration once ready, the video's display ratio and
 * an error message. A size change also switches the screen orientation through applyOrientation
 * unless the orientation is pinned.
 */
package cn.prilavik.chat.ui.screens.media

import android.app.Activity
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerListener(
    private val isPlayingDelegate: MutableState<Boolean>,
    private val player: ExoPlayer?,
    private val playbackStateDelegate: MutableIntState,
    private val durationMsDelegate: MutableLongState,
    private val videoRatioDelegate: MutableFloatState,
    private val orientationPinnedDelegate: MutableState<Boolean>,
    private val activity: Activity?,
    private val insetsController: WindowInsetsControllerCompat?,
    private val landscapeDelegate: MutableState<Boolean>,
    private val errorTextDelegate: MutableState<String?>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingDelegate.value = playing
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        playbackStateDelegate.intValue = playbackState
        // The duration is read only when the player reports STATE_READY.
        if (playbackState == Player.STATE_READY) durationMsDelegate.longValue = player?.duration.orZero()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero or negative dimensions are ignored, which also keeps the division below from
        // dividing by a zero height.
        if (videoSize.height <= 0 || videoSize.width <= 0) return
        // Corrects for non-square pixels: a 1440x1080 stream with a pixel ratio of 1.333 gives
        // 1440*1.333/1080 ≈ 1.78.
        val ratio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        videoRatioDelegate.floatValue = ratio
        // Follow the video's aspect ratio unless the user fixed the orientation
        if (!orientationPinnedDelegate.value) {
            // Only ratios above 1.05 count as landscape, so 1.78 turns landscape while a
            // near-square 1.04 stays portrait.
            applyOrientation(activity, insetsController, landscapeDelegate, isLandscape = ratio > 1.05f)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Every playback error shows the same message, and the exception's details are not used.
        errorTextDelegate.value = "视频播放失败，请稍后重试"
    }
}
