/*
 * Runs buildGroupQrCard and turns any thrown exception into a null result, so callers only check
 * for null.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import android.graphics.Bitmap
import cn.prilavik.chat.data.model.Group

internal suspend fun buildGroupQrCardSafely(
    context: Context,
    group: Group,
    qrBitmap: Bitmap,
): Bitmap? = runCatching {
    buildGroupQrCard(context, group, qrBitmap)
}.getOrNull()
