/*
 * Draws the cover header at the top of the moments list from the current user and the upload flag,
 * and wires a tap on it to the cover picker.
 */
package cn.prilavik.chat.ui.screens.discover

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cn.prilavik.chat.data.model.User

internal class MomentsCoverItem(
  private val coverPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  private val me: State<User?>,
  private val coverUploading: MutableState<Boolean>,
) {

  @Composable
  operator fun LazyItemScope.invoke() {
        // remember keyed on coverPicker keeps one click lambda across recompositions. Reading
        // me.value and coverUploading.value here makes the item recompose when either changes.
        MomentsCover(me.value, coverUploading.value, remember(coverPicker) {
            {
              pickCover(coverPicker, coverUploading)
            }
          })
        }
}
