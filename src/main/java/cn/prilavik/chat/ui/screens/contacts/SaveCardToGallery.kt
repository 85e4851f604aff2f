/*
 * Passes the card to saveQrToGallery and returns its Boolean result unchanged.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import android.graphics.Bitmap
import cn.prilavik.chat.ui.screens.discover.saveQrToGallery

internal fun saveCardToGallery(context: Context, card: Bitmap, name: String): Boolean =
    saveQrToGallery(context, card, name)
