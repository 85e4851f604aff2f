/*
 * Captures a context, coroutine scope and snackbar host so a tapped URL string can be handed to
 * the contacts screen's openUrl helper.
 */
package cn.prilavik.chat.ui.screens.discover

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

import cn.prilavik.chat.ui.screens.contacts.openUrl

internal class OpenUrlAction(
  private val context: Context,
  private val scope: CoroutineScope,
  private val snack: SnackbarHostState,
) : (String) -> Unit {
  override fun invoke(url: String) {
    openUrl(context, scope, snack, url)
  }
}
