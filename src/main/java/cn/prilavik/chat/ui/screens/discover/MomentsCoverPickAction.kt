/*
 * A click handler object that opens the cover image picker through pickCover and passes along the
 * shared coverUploading state.
 */
package cn.prilavik.chat.ui.screens.discover

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

internal class MomentsCoverPickAction(
    private val coverPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val coverUploading: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    pickCover(coverPicker, coverUploading)
  }
}
