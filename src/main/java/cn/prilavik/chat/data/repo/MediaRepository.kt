/*
 * Uploads images, avatars, voice, video and stickers through ApiClient.upload, running each call
 * on Dispatchers.IO and returning the String that upload returns. Uri images are first passed
 * through ImageUtil.compressImage, while File inputs are sent unchanged, using a timestamped or
 * fixed fallback name when the file name is blank. Stickers must stay within a 2 MB limit, checked
 * on the raw bytes for gif/png/webp or on the compressed jpg otherwise.
 */
package cn.prilavik.chat.data.repo

import android.content.Context
import android.net.Uri
import cn.prilavik.chat.data.api.ApiClient
import cn.prilavik.chat.data.model.ApiException
import cn.prilavik.chat.util.ImageUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 2 * 1024 * 1024 = 2,097,152 bytes; both checks use >, so a sticker of exactly this size is
 * accepted.
 */
private const val MAX_STICKER_BYTES = 2L * 1024 * 1024

class MediaRepository(private val context: Context, private val api: ApiClient) {

    /** 图片 Uri：压缩到 maxSize 后上传 */
    suspend fun uploadImage(uri: Uri, maxSize: Int = 1600): String = withContext(Dispatchers.IO) {
        val file = ImageUtil.compressImage(context, uri, maxSize)
        api.upload(file, "image/jpeg", "img_${System.currentTimeMillis()}.jpg")
    }

    /** 图片文件：不压缩，直接按 jpg 上传 */
    suspend fun uploadImageFile(file: File): String = withContext(Dispatchers.IO) {
        api.upload(file, "image/jpeg", file.name.ifBlank { "img_${System.currentTimeMillis()}.jpg" })
    }

    /** 头像：压缩到 800 后上传 */
    suspend fun uploadAvatar(uri: Uri): String = uploadImage(uri, maxSize = 800)

    suspend fun uploadAvatarFile(file: File): String = withContext(Dispatchers.IO) {
        api.upload(file, "image/jpeg", "avatar_${System.currentTimeMillis()}.jpg")
    }

    /** 语音 m4a */
    suspend fun uploadVoice(file: File): String = withContext(Dispatchers.IO) {
        api.upload(file, "audio/mp4", file.name.ifBlank { "voice.m4a" })
    }

    /** 视频 mp4 */
    suspend fun uploadVideo(file: File): String = withContext(Dispatchers.IO) {
        api.upload(file, "video/mp4", file.name.ifBlank { "video_${System.currentTimeMillis()}.mp4" })
    }

    /** 表情：gif/png/webp 原样上传，其他格式压缩为 jpg；大小均不能超过 2MB */
    suspend fun uploadSticker(uri: Uri): String = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val rawMime = resolver.getType(uri).orEmpty().lowercase()
        val extension = uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
        // Either the resolver's MIME type or the path extension selects the type; for example, a
        // Uri ending "a.PNG" with no resolver type yields "image/png". An empty result sends the
        // sticker down the compression path below.
        val animatedMime = when {
            rawMime == "image/gif" || extension == "gif" -> "image/gif"
            rawMime == "image/png" || extension == "png" -> "image/png"
            rawMime == "image/webp" || extension == "webp" -> "image/webp"
            else -> ""
        }
        if (animatedMime.isNotEmpty()) {
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw ApiException("INVALID_INPUT", "图片读取失败，请重新选择")
            if (bytes.size > MAX_STICKER_BYTES) {
                throw ApiException("STICKER_TOO_LARGE", "表情图片不能超过 2MB")
            }
            // The bytes are written to a cache file because upload takes a File, and the finally
            // block deletes it even when upload throws.
            val cacheDir = File(context.cacheDir, "sticker").also { it.mkdirs() }
            // The extension comes from the MIME subtype, so "image/webp" gives ".webp".
            val file = File(cacheDir, "sticker_${System.currentTimeMillis()}.${animatedMime.substringAfter('/')}")
            try {
                file.writeBytes(bytes)
                return@withContext api.upload(file, animatedMime, file.name)
            } finally {
                file.delete()
            }
        }
        val compressed = ImageUtil.compressImage(context, uri, 1024)
        // The limit applies to the compressed output, not to the source image.
        if (compressed.length() > MAX_STICKER_BYTES) {
            throw ApiException("STICKER_TOO_LARGE", "表情图片不能超过 2MB")
        }
        api.upload(compressed, "image/jpeg", compressed.name)
    }
}
