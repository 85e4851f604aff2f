/*
 * Gets a share Uri for a card bitmap by delegating to writeShareBitmap.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

fun shareBitmapUri(context: Context, card: Bitmap, key: String): Uri? =
    writeShareBitmap(context, card, key)
