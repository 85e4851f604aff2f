/*
 * Handles pull-to-refresh of the moments feed. It makes the same loadMoments call as the initial
 * load, but tracks it with the refreshing flag so the two progress indicators stay separate.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment

import kotlinx.coroutines.CoroutineScope

internal class MomentsRefreshAction(
  private val refreshing: MutableState<Boolean>,
  private val container: AppContainer,
  private val snack: SnackbarHostState,
  private val moments: MutableState<List<Moment>>,
  private val hasMore: MutableState<Boolean>,
  private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(p0: CoroutineScope) {
    // refreshing stays true for as long as loadMoments is suspended, so the refresh indicator
    // spans the whole reload.
    refreshing.value = true
            loadMoments(container, snack, moments, hasMore, error,
                                reset = true, first = true)
            refreshing.value = false
  }
}
