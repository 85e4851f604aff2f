/*
 * Uploads picked images one at a time and appends the successful results to the draft image list,
 * raising an uploading flag for the whole run.
 */
package cn.prilavik.chat.ui.screens.contacts

import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer

internal suspend fun pickImages(
    picked: List<Uri>,
    snack: SnackbarHostState,
    uploading: MutableState<Boolean>,
    container: AppContainer,
    draftImages: MutableState<List<String>>,
) {
    uploading.value = true
    try {
        val uploaded = ArrayList<String>()
        // Failed uploads are skipped; the user is told afterwards.
        for (uri in picked) {
            runCatching { container.media.uploadImage(uri, 1600) }
                .getOrNull()?.let { uploaded += it }
        }
        // Existing drafts keep priority: with 7 drafts and 4 new uploads, only the first 2 uploads
        // survive the cap of 9.
        draftImages.value = (draftImages.value + uploaded).take(9)
        if (uploaded.size < picked.size) snack.showSnackbar("部分图片上传失败，请重试")
    } finally {
        uploading.value = false
    }
}
