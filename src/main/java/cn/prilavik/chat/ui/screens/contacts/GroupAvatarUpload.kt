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

/**
 * Callback form used by GroupEditScreen, whose state lives in delegated vars: onUploadStart gets
 * true before the upload and false after it, onAvatarSet gets the new URL on success. A second pick
 * while an upload runs is ignored.
 */
internal suspend fun uploadGroupAvatar(
    container: AppContainer,
    uri: Uri,
    snack: SnackbarHostState,
    uploading: Boolean,
    avatar: String,
    onUploadStart: (Boolean) -> Unit,
    onAvatarSet: (String) -> Unit,
) {
    if (uploading) return
    onUploadStart(true)
    try {
        onAvatarSet(container.media.uploadAvatar(uri))
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "头像上传失败")
    } finally {
        onUploadStart(false)
    }
}
