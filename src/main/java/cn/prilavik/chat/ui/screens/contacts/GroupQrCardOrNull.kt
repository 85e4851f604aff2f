package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import android.graphics.Bitmap

import cn.prilavik.chat.data.model.Group

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Any failure while rendering the card yields null instead of propagating.
suspend fun buildGroupQrCardOrNull(context: Context, group: Group, qrBitmap: Bitmap): Bitmap? = withContext(Dispatchers.Default) {
    // Drawing runs on Dispatchers.Default; callers must treat null as a failed render.
    runCatching { buildGroupQrCard(context, group, qrBitmap) }.getOrNull()
}
