package cn.prilavik.chat.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import cn.prilavik.chat.data.api.ApiConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * 二维码工具：解析扫码内容、生成二维码位图、从相册图片识别二维码（ZXing）。
 *
 * 内容格式：用户 `prilavik://user/{userId}`（[ApiConfig.QR_PREFIX]），
 * 群 `prilavik://group/{groupId}`（[ApiConfig.GROUP_QR_PREFIX]），纯数字视为橘子号。
 */
object QrUtil {

    /** 扫码得到的目标。 */
    sealed interface Target {
        data class UserId(val id: Long) : Target
        data class GroupId(val id: Long) : Target
        /** 橘子号（纯数字文本，按号码查找用户或群）。 */
        data class OrangeId(val value: String) : Target
    }

    /** 单边最大边长；相册大图先按此缩小再识别，避免整图解码占用过多内存。 */
    private const val DECODE_MAX_SIDE = 1600

    /**
     * 解析二维码 / deep link 内容；不是本应用的内容时返回 null。
     * 前缀后的 id 允许带尾部的 `/`、`?` 或 `#` 段（如浏览器补上的参数），只取数字部分。
     */
    fun parse(raw: String): Target? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        idAfter(text, ApiConfig.QR_PREFIX)?.let { return Target.UserId(it) }
        idAfter(text, ApiConfig.GROUP_QR_PREFIX)?.let { return Target.GroupId(it) }
        // 其他 prilavik:// 链接（未知路径）不认。
        if (text.startsWith("prilavik://", ignoreCase = true)) return null
        if (text.all { it.isDigit() }) return Target.OrangeId(text)
        return null
    }

    private fun idAfter(text: String, prefix: String): Long? {
        if (!text.startsWith(prefix, ignoreCase = true)) return null
        val rest = text.substring(prefix.length).substringBefore('/').substringBefore('?').substringBefore('#')
        return rest.toLongOrNull()?.takeIf { it > 0L }
    }

    /**
     * 把 [content] 编码为 [size]×[size] 的黑白二维码位图（纠错等级 M，留 1 格静区）。
     */
    fun encode(content: String, size: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    }

    /**
     * 读取 [uri] 指向的图片并识别其中的二维码，返回文本；读不出图片或没有二维码时返回 null。
     * 阻塞调用，需在 IO 线程执行。
     */
    fun decodeImage(context: Context, uri: Uri): String? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns null by design; only a missing stream ends here.
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (bounds.outWidth / sample > DECODE_MAX_SIDE || bounds.outHeight / sample > DECODE_MAX_SIDE) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return null
        return try {
            decode(bitmap)
        } finally {
            bitmap.recycle()
        }
    }

    /** 识别位图中的二维码，返回文本；没有时返回 null。 */
    private fun decode(bitmap: Bitmap): String? {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return null
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.CHARACTER_SET to "UTF-8",
        )
        val reader = MultiFormatReader().apply { setHints(hints) }
        // 先用 HybridBinarizer（照片、光照不均），不行再用全局直方图（纯色截图）。
        for (binary in listOf(BinaryBitmap(HybridBinarizer(source)), BinaryBitmap(GlobalHistogramBinarizer(source)))) {
            try {
                return reader.decodeWithState(binary).text
            } catch (e: ReaderException) {
                // 试下一种二值化
            } finally {
                reader.reset()
            }
        }
        return null
    }
}
