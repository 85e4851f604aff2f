/*
 * Clears Coil's disk cache and returns any exception as a failed Result.
 */
package cn.prilavik.chat.ui.screens.me

import android.content.Context
import coil.Coil

internal fun clearDiskCache(context: Context): Result<Unit?> {
    return runCatching { Coil.imageLoader(context).diskCache?.clear() }
}
