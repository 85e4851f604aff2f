/*
 * Checks whether a content Uri is a video, copies it into the app cache and reads and formats its
 * duration. isVideo trusts the resolver's MIME type and falls back to the file suffix only when
 * there is none. copyToCache enforces the 50MB limit twice: once on the declared length before
 * copying, and again on the copied file. It reports progress as a fraction of the declared length
 * and ends at 1. Failures reach the caller as ApiException with code INVALID_INPUT.
 */
package cn.prilavik.chat.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import cn.prilavik.chat.data.model.ApiException
import java.io.File
import java.util.Locale

/**
 * 视频相关的工具方法，会阻塞磁盘 IO。
 */
object VideoUtil {
    /**
     * Used only when the resolver returns no MIME type, and matched against the lowercased last
     * path segment.
     */
    private val videoExtensions = listOf(".mp4", ".mov", ".m4v", ".3gp", ".webm", ".mkv", ".avi", ".ts")

    /** 50MB：超过就直接拒绝。 */
    private const val MAX_VIDEO_BYTES = 50L * 1024 * 1024

    fun isVideo(context: Context, uri: Uri): Boolean {
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        // A non-blank MIME type decides alone, so a Uri named clip.mp4 with type audio/mpeg
        // returns false.
        if (!mime.isNullOrBlank()) return mime.startsWith("video/")

        val name = uri.lastPathSegment.orEmpty().lowercase(Locale.ROOT)
        return videoExtensions.any { name.endsWith(it) }
    }

    /**
     * 把视频复制到应用缓存目录（upload/ 子目录），返回本地文件。
     */
    fun copyToCache(context: Context, uri: Uri, onProgress: (Float) -> Unit = {}): File {
        val dir = File(context.cacheDir, "upload").apply { mkdirs() }
        val target = File(dir, "video_${System.currentTimeMillis()}_${(100..999).random()}.mp4")

        // Falls back to -1 when the descriptor cannot be opened or has no length, which skips both
        // the early size check and per-chunk progress.
        val declaredSize = runCatching {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull() ?: -1L

        if (declaredSize > MAX_VIDEO_BYTES) {
            throw ApiException("INVALID_INPUT", "视频过大，请选择 50MB 以内的视频")
        }

        val input = runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()
            ?: throw ApiException("INVALID_INPUT", "视频读取失败，请重新选择")

        input.use { source ->
            target.outputStream().use { output ->
                val buffer = ByteArray(256 * 1024)
                var written = 0L
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    written += read
                    // For example, 10MB written of 40MB declared gives 0.25, and the value is
                    // capped at 1 if the stream runs past the declared length.
                    if (declaredSize > 0) onProgress((written.toFloat() / declaredSize).coerceIn(0f, 1f))
                }
                output.flush()
            }
        }

        if (!target.exists() || target.length() == 0L) {
            throw ApiException("INVALID_INPUT", "视频读取失败，请重新选择")
        }
        // Catches oversized sources whose length was unknown before copying. The partial copy is
        // deleted before throwing.
        if (target.length() > MAX_VIDEO_BYTES) {
            target.delete()
            throw ApiException("INVALID_INPUT", "视频过大，请选择 50MB 以内的视频")
        }

        // Ensures the caller sees a final 1 even when no per-chunk progress was sent.
        onProgress(1f)
        return target
    }

    /** 取视频时长（秒），解析失败就返回 0。 */
    fun durationSeconds(file: File): Int {
        return runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)
                val millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                (millis / 1000).toInt().coerceAtLeast(0)
            } finally {
                // Errors from release are ignored so they cannot replace an already extracted
                // duration.
                runCatching { retriever.release() }
            }
        }.getOrDefault(0)
    }

    fun formatDuration(seconds: Int): String {
        val safe = seconds.coerceAtLeast(0)
        val m = safe / 60
        val s = safe % 60
        // For example, 125 gives "02:05". Minutes are not capped, so 3700 gives "61:40", and
        // negative input gives "00:00".
        return String.format(Locale.US, "%02d:%02d", m, s)
    }
}
