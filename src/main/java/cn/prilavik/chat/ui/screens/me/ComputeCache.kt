/*
 * Writes the current disk-cache size of Coil's shared image loader into state that the caller
 * displays.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import androidx.compose.runtime.MutableLongState
import coil.Coil

/** 读出图片磁盘缓存的当前大小（字节）；没有磁盘缓存时为 0。 */
internal fun computeCache(context: Context, cacheSize: MutableLongState) {
    cacheSize.longValue = Coil.imageLoader(context).diskCache?.size ?: 0L
}
