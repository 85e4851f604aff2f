/*
 * Builds and reads the JSON content string of image, video and sticker messages, and measures
 * local media for their dimensions. The size readers decode only image headers or video metadata
 * and return a Size or null; encode then writes it as width and height beside the url, optional
 * trimmed text and a sticker flag. The parse, parseText and isSticker readers treat content not
 * starting with "{" as a bare URL and fall back to null, empty string or false, and runCatching
 * turns malformed JSON or I/O errors into those same defaults.
 */
package cn.prilavik.chat.util

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * 媒体消息的元数据编码：图片/视频/动图消息的 content 用 {"url":..,"width":..,"height":..} 的 JSON 字符串。
 * 老消息（content 就是裸 URL，不以 { 开头）解析不出尺寸。
 */
object MediaMeta {

    /** 读本地图片文件的宽高（只解头，不把整张图解进内存）。 */
    fun imageSize(file: File): Size? = runCatching {
        // Because runCatching is inline, this return leaves imageSize itself, so a missing or
        // empty file yields null without decoding.
        if (!file.exists() || file.length() == 0L) return null
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight are
        // filled, and the check below rejects non-positive values.
        BitmapFactory.decodeFile(file.absolutePath, opt)
        if (opt.outWidth > 0 && opt.outHeight > 0) Size(opt.outWidth, opt.outHeight) else null
    }.getOrNull()

    /** 读相册图片 Uri 的宽高（只解头）。 */
    fun imageSize(context: Context, uri: Uri): Size? = runCatching {
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If openInputStream returns null, decoding is skipped, outWidth stays at its default and
        // the result is null.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
        if (opt.outWidth > 0 && opt.outHeight > 0) Size(opt.outWidth, opt.outHeight) else null
    }.getOrNull()

    /** 读本地视频文件的宽高（从元数据里取）。 */
    fun videoSize(file: File): Size? = runCatching {
        if (!file.exists() || file.length() == 0L) return null
        MediaMetadataRetriever().run {
            try {
                setDataSource(file.absolutePath)
                val w = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                val h = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                if (w > 0 && h > 0) Size(w, h) else null
            } finally {
                // Release is wrapped so that a failure while releasing cannot replace the computed
                // size or the original exception.
                runCatching { release() }
            }
        }
    }.getOrNull()

    /** 把 url + 宽高编码成消息 content。宽高未知时只存 url。
     *  非空 [text] 表示「图 + 文」：随图一起承载的一段文字。
     *  [sticker] 置 true：表情包。 */
    fun encode(url: String, size: Size?, text: String = "", sticker: Boolean = false): String {
        val o = JsonObject()
        o.addProperty("url", url)
        if (size != null) {
            o.addProperty("width", size.width)
            o.addProperty("height", size.height)
        }
        // Whitespace-only text is dropped, so encode("u", null, "  ") gives {"url":"u"}.
        val t = text.trim()
        if (t.isNotEmpty()) o.addProperty("text", t)
        if (sticker) o.addProperty("sticker", true)
        return o.toString()
    }

    /** 解出「图 + 文」里的文字；老消息（裸 URL）或没带文字返回空串。 */
    fun parseText(content: String): String = runCatching {
        val s = content.trim()
        if (!s.startsWith("{")) return ""
        (JsonParser.parseString(s) as? JsonObject)?.get("text")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
    }.getOrDefault("")

    /** 这张图是不是表情包；老消息（裸 URL / 无该字段）返回 false。 */
    fun isSticker(content: String): Boolean = runCatching {
        val s = content.trim()
        if (!s.startsWith("{")) return false
        (JsonParser.parseString(s) as? JsonObject)?.get("sticker")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
    }.getOrDefault(false)

    /** 从消息 content 解出宽高；老消息（纯 URL）或解析失败返回 null。 */
    fun parse(content: String): Size? = runCatching {
        val s = content.trim()
        if (!s.startsWith("{")) return null
        val o = JsonParser.parseString(s) as? JsonObject ?: return null
        // A missing or JSON-null width reads as 0, which yields null; a non-numeric value throws
        // inside runCatching, so the whole parse also yields null.
        val w = o.get("width")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val h = o.get("height")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        if (w > 0 && h > 0) Size(w, h) else null
    }.getOrNull()

    /**
     * For example, Size(1920, 1080).ratio is about 1.78, while Size(0, 5).ratio falls back to
     * about 1.33.
     */
    data class Size(val width: Int, val height: Int) {
        /** 宽高比（width/height）；非法尺寸按 4:3 兜底。 */
        val ratio: Float get() = if (width > 0 && height > 0) width.toFloat() / height else 4f / 3f
    }
}
