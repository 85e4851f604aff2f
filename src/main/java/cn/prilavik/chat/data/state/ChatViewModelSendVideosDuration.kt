/*
 * Delegates to VideoUtil.durationSeconds and returns its Int unchanged.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.util.VideoUtil
import java.io.File

/** 发送视频：探测时长（秒）。 */
internal suspend fun sendVideosDuration(file: File): Int {
    return VideoUtil.durationSeconds(file)
}
