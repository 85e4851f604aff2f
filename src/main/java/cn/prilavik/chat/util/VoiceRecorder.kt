/*
 * Records microphone audio as AAC in MPEG-4 into cache/voice through one MediaRecorder at a time.
 * start stores the recorder, file and start time only after recording has begun. stop clears that
 * state and returns the file together with a wall-clock duration. cancel discards the recording
 * and its file, and release cancels only while a recording is running.
 */
package cn.prilavik.chat.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlin.math.max

/**
 * 录音器：start → stop 返回 (本地文件, 秒数)。
 * 不录音时 [stop] 返回 null。
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null

    fun start(): Boolean {
        // Calling start again while recording returns false and leaves the current recording
        // untouched.
        if (recorder != null) return false

        val dir = File(context.cacheDir, "voice").apply { mkdirs() }
        val output = File(dir, "rec_${System.currentTimeMillis()}.m4a")

        return runCatching {
            // The constructor that takes a Context is used only on API 31 and above.
            val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // MediaRecorder needs this order: source, format, encoder settings, output, prepare,
            // start. On failure the recorder is released and the error rethrown, so start returns
            // false with no state set.
            try {
                mr.setAudioSource(MediaRecorder.AudioSource.MIC)
                mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                mr.setAudioEncodingBitRate(64_000)
                mr.setAudioSamplingRate(44_100)
                mr.setOutputFile(output.absolutePath)
                mr.prepare()
                mr.start()
            } catch (e: Exception) {
                runCatching { mr.release() }
                throw e
            }
            // Fields are set only after start succeeded, so isRecording means a live recording.
            recorder = mr
            file = output
            startedAt = System.currentTimeMillis()
            true
        }.getOrDefault(false)
    }

    /** 停止录音，返回 (文件, 秒数)。失败时清理文件并返回 null。 */
    fun stop(): Pair<File, Int>? {
        val mr = recorder ?: return null
        val out = file
        recorder = null
        file = null
        // Whole elapsed seconds with a minimum of 1, so 800 ms gives 1 and 4,900 ms gives 4.
        val seconds = max(1, ((System.currentTimeMillis() - startedAt) / 1000).toInt())
        return runCatching {
            // MediaRecorder.stop throws when no valid audio was captured, for example when it is
            // called right after start. That path releases the recorder, deletes the file and
            // returns null.
            mr.stop()
            mr.release()
            if (out != null && out.exists() && out.length() > 0) out to seconds else null
        }.getOrElse {
            runCatching { mr.release() }
            out?.delete()
            null
        }
    }

    /** 取消录音并删除文件。 */
    fun cancel() {
        val mr = recorder
        recorder = null
        if (mr != null) {
            runCatching { mr.stop() }
            runCatching { mr.release() }
        }
        // Deletes the partial file whether or not a recorder was active.
        file?.delete()
        file = null
    }

    fun release() {
        if (isRecording) cancel()
    }
}
