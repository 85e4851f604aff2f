package cn.prilavik.chat.ui.screens.contacts

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer

private suspend fun uploadGroupAvatar(
    container: AppContainer,
    uri: Uri,
    snack: SnackbarHostState,
    uploading: MutableState<Boolean>,
    avatarUrl: MutableState<String>
) {
    uploading.value = true
    try {
        // Only set on success; a failed upload keeps the previous URL.
        avatarUrl.value = container.media.uploadAvatar(uri)
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "头像上传失败")
    } finally {
        // Runs on success, failure and cancellation, so the uploading flag never stays true.
        uploading.value = false
    }
}
