/*
 * Holds the same picker launcher and upload flag as the other cover action, and sends a tap to
 * pickCover with both of them.
 */
package cn.prilavik.chat.ui.screens.discover

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

internal class MomentsCoverPickNestedAction(
  private val coverPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  private val coverUploading: MutableState<Boolean>,
) : Function0<Unit> {

  override fun invoke() {
    pickCover(coverPicker, coverUploading)
  }
}
