/*
 * Builds the group QR card, saves it for sharing and passes the URI to shareQr; a null from either
 * step shows a toast and stops.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import cn.prilavik.chat.data.model.Group
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareGroupQr(context: Context, group: Group, qrBitmap: Bitmap) {
    // A blank display number falls back to the group id, which then names the cached PNG.
    val groupNo = group.displayGroupNo.takeIf(String::isNotBlank) ?: group.id.toString()
    // Card building runs on the IO dispatcher, off the caller's thread.
    val card = withContext(Dispatchers.IO) {
        buildGroupQrCardSafely(context, group, qrBitmap)
    }
    if (card == null) {
        Toast.makeText(context, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show()
        return
    }
    val savedCardUri = withContext(Dispatchers.IO) {
        saveCardForShare(context, card, groupNo)
    }
    if (savedCardUri == null) {
        Toast.makeText(context, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show()
        return
    }
    shareQr(context, savedCardUri, group)
}
