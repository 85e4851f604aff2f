/*
 * Copies the picked video into the cache through VideoUtil and feeds copy progress into the
 * model's shared upload-progress state, keyed by the message's localKey.
 */
package cn.prilavik.chat.data.state

import android.net.Uri
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.util.VideoUtil
import kotlinx.coroutines.flow.update
import java.io.File

/** sendVideos: 复制视频到 cache，复制进度映射到上传进度的 0..0.6 */
internal suspend fun sendVideosFile(model: ChatViewModel, uri: Uri, message: Message): File {
    val appContext = model.container.appContext
    return VideoUtil.copyToCache(appContext, uri) { progress ->
        model._uploadProgress.update {
            // For example, copy progress 0.5 is stored as 0.3, and the clamp keeps any overshoot
            // within 0..0.6.
            it + (
                message.localKey to
                        (progress * 0.6f).coerceIn(0f, 0.6f)
                )
        }
    }
}
