/*
 * Watches visible list indices and, once the user nears the end, calls loadNotices with reset =
 * false to fetch more. The loadingMore flag is true for as long as that call runs, and the guard
 * skips the load while it is set.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationsScrollCollector(
  private val notices: MutableState<List<Notice>>,
  private val hasMore: MutableState<Boolean>,
  private val loadingMore: MutableState<Boolean>,
  private val container: AppContainer,
  private val appState: AppState,
  private val snack: SnackbarHostState,
  private val serverNotices: MutableState<List<Notice>>,
  private val error: MutableState<String?>,
) : FlowCollector<Int> {

  override suspend fun emit(value: Int) {
    // Load the next page once the visible index is within three items of the end.
    if (
      value >= notices.value.size - 3 &&
      notices.value.isNotEmpty() &&
      hasMore.value &&
      !loadingMore.value
    ) {
      // The flag is raised before the suspending load and lowered after it, so any check of
      // loadingMore during the load sees true. With 20 notices, the size check passes at index 17
      // or above.
      loadingMore.value = true
      loadNotices(
        container,
        appState,
        snack,
        serverNotices,
        notices,
        hasMore,
        error,
        reset = false,
        showLoadingError = false,
      )
      loadingMore.value = false
    }
  }
}
