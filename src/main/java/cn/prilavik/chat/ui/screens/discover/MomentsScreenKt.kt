/*
 * Suspend helpers for the moments screen that call the container's moment, media and auth
 * services, then report success or failure through the snackbar and update the caller's Compose
 * state.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState

import cn.prilavik.chat.data.api.UpdateMeReq
import cn.prilavik.chat.data.model.Moment

internal suspend fun deleteMoment(
    container: cn.prilavik.chat.data.AppContainer,
    moment: Moment,
    snack: SnackbarHostState,
    momentsState: androidx.compose.runtime.MutableState<List<Moment>>
) {
    try {
        container.moments.delete(moment.id)
        // Runs only after the delete call returns, so a failed delete leaves the shown list
        // intact.
        momentsState.value = momentsState.value.filterNot { entry -> entry.id == moment.id }
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "删除失败")
    }
}

internal suspend fun updateCover(
    container: cn.prilavik.chat.data.AppContainer,
    uri: android.net.Uri,
    snack: SnackbarHostState,
    coverUploading: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val url = container.media.uploadImage(uri, 1600)
        // Reached only if the upload succeeded; the returned URL becomes the profile's moment
        // cover.
        container.auth.updateMe(UpdateMeReq(momentCover = url))
        snack.showSnackbar("封面已更新")
    } catch (e: Exception) {
        snack.showSnackbar(e.message ?: "封面设置失败")
    } finally {
        // The upload indicator is cleared however the upload ends.
        coverUploading.value = false
    }
}
