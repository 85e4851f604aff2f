/*
 * Runs the initial load of the moments feed. It raises the loading flag around a call to
 * loadMoments with reset and first both set to true.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment

import kotlinx.coroutines.CoroutineScope

internal class MomentsLoadAction(
  private val loading: MutableState<Boolean>,
  private val container: AppContainer,
  private val snack: SnackbarHostState,
  private val moments: MutableState<List<Moment>>,
  private val hasMore: MutableState<Boolean>,
  private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(p0: CoroutineScope) {
    // loading is set before the suspending call, so the UI sees it for the whole time loadMoments
    // is suspended. It is cleared after the call returns.
    loading.value = true
            loadMoments(container, snack, moments, hasMore, error,
                                reset = true, first = true)
            loading.value = false
  }
}
