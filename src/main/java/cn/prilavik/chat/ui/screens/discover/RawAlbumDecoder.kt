package cn.prilavik.chat.ui.screens.discover

import android.content.Context
import android.net.Uri

import cn.prilavik.chat.util.QrUtil

/**
 * Any Throwable from decodeImage becomes null, so its cause is lost.
 */
internal class RawAlbumDecoder(private val context: Context, private val uri: Uri) {
    // Yields null when the picked image cannot be decoded.
    fun decode(): String? =
        runCatching { QrUtil.decodeImage(context, uri) }.getOrNull()
}
