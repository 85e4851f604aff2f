/*
 * Plays one voice clip at a time through a single MediaPlayer field. play first stops any previous
 * clip, prepares the new one asynchronously, and starts it once it is prepared. Completion and
 * errors both release the player before onDone runs. isPlaying is true from the moment play
 * begins, including while the clip is still preparing.
 */
package cn.prilavik.chat.util

import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File

/**
 * 语音播放器：同一时刻只放一条，切换时自动停掉上一条。
 */
class VoicePlayer {
    private var player: MediaPlayer? = null

    val isPlaying: Boolean get() = player != null

    /**
     * 播放一条语音。source 可以是本地文件路径或远程 url。
     * 播放结束（或出错）自动回调 [onDone]。
     */
    fun play(source: String, onDone: () -> Unit): Boolean {
        if (source.isBlank()) return false
        stop()

        // The player is stored before it is configured so that stop() on any failure path releases
        // it.
        val mp = MediaPlayer().also { player = it }
        return runCatching {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            when {
                source.startsWith("http://") || source.startsWith("https://") -> mp.setDataSource(source)
                else -> {
                    val file = File(source.removePrefix("file://"))
                    if (!file.exists()) {
                        stop()
                        // A missing file returns false without calling onDone.
                        return@runCatching false
                    }
                    mp.setDataSource(file.absolutePath)
                }
            }
            mp.setOnCompletionListener { stop(); onDone() }
            // Returning true marks the error as handled, so the completion listener does not also
            // fire.
            mp.setOnErrorListener { _, _, _ -> stop(); onDone(); true }
            mp.setOnPreparedListener { it.start() }
            mp.prepareAsync()
            true
        }.getOrElse {
            // Any setup exception releases the player and returns false, and onDone is never
            // called.
            stop()
            false
        }
    }

    fun stop() {
        val mp = player
        // The field is cleared first, so a second call from a listener finds nothing left to
        // release.
        player = null
        if (mp != null) {
            // stop() can throw on a player that is still preparing. Ignoring that error lets
            // release() run anyway.
            runCatching { mp.stop() }
            runCatching { mp.release() }
        }
    }

    fun release() = stop()
}
