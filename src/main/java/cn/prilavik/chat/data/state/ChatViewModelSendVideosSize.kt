/*
 * Passes MediaMeta.videoSize straight through, so a null size stays null.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.util.MediaMeta
import java.io.File

/** 发送视频：探测视频宽高。 */
internal suspend fun sendVideosSize(file: File): MediaMeta.Size? {
    return MediaMeta.videoSize(file)
}
