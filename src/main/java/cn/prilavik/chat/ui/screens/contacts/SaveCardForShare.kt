package cn.prilavik.chat.ui.screens.contacts

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

// Writes the card to the cache directory and exposes it through a content URI for sharing.
internal fun saveCardForShare(context: Context, card: Bitmap, groupNo: String): Uri? = runCatching {
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    // Sharing the same group number again overwrites this file instead of adding another.
    val file = File(dir, "group_qr_$groupNo.png")
    file.outputStream().use { card.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority must match a FileProvider declared for this package; otherwise this throws and
    // null is returned.
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}.getOrNull()
