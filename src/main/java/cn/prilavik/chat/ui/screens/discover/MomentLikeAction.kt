/*
 * Click handler for one moment's like button. It passes the captured moment, scope, shared moments
 * list, container and snackbar to toggleLike.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment

import kotlinx.coroutines.CoroutineScope

internal class MomentLikeAction(
  private val moment: Moment,
  private val scope: CoroutineScope,
  private val moments: MutableState<List<Moment>>,
  private val container: AppContainer,
  private val snack: SnackbarHostState,
) : Function0<Unit> {

  override fun invoke() {
    toggleLike(scope, moments, container, snack, moment)
  }
}
