/*
 * Watches the index of the last visible list item and fetches the next page of moments when the
 * user reaches the end of the list. The loadingMore flag, shared with the UI, keeps a second
 * request from starting while one is still running.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment

import kotlinx.coroutines.flow.FlowCollector

internal class MomentsLoadMoreCollector(
  private val moments: MutableState<List<Moment>>,
  private val hasMore: MutableState<Boolean>,
  private val loadingMore: MutableState<Boolean>,
  private val container: AppContainer,
  private val snack: SnackbarHostState,
  private val error: MutableState<String?>,
) : FlowCollector<Int> {

  override suspend fun emit(value: Int) {
    val last = value
    // With 20 moments loaded, a last index of 19 triggers a fetch. An empty list, hasMore being
    // false, or a fetch already running never does.
    if (moments.value.isNotEmpty() && last >= moments.value.size - 1 && hasMore.value && !loadingMore.value) {
            loadingMore.value = true
            loadMoments(container, snack, moments, hasMore, error,
                                reset = false, first = false)
            loadingMore.value = false
          }
  }
}
