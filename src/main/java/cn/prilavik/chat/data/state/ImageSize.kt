/*
 * Looks up an image file's dimensions through MediaMeta; the result may be null.
 */
package cn.prilavik.chat.data.state

import cn.prilavik.chat.util.MediaMeta
import java.io.File

internal fun imageSizeOf(file: File): MediaMeta.Size? = MediaMeta.imageSize(file)
