/*
 * Reads the image size through MediaMeta with the container's application context, and passes a
 * null result through.
 */
package cn.prilavik.chat.data.state

import android.net.Uri
import cn.prilavik.chat.util.MediaMeta

/**
 * 收藏表情：本地探测图片原始尺寸。
 */
internal suspend fun ChatViewModel.uploadStickerSize(uri: Uri): MediaMeta.Size? {
    return MediaMeta.imageSize(container.appContext, uri)
}
