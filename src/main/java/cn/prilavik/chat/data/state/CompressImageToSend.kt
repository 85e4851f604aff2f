/*
 * Compresses the picked image into a file for sending, using the app context.
 */
package cn.prilavik.chat.data.state

import android.net.Uri
import cn.prilavik.chat.util.ImageUtil
import java.io.File

internal fun ChatViewModel.compressImageToSend(uri: Uri): File {
    return ImageUtil.compressImage(container.appContext, uri)
}
