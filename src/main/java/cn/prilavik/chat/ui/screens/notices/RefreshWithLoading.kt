/*
 * Runs a full notice reload with a loading flag raised for its duration, calling loadNotices with
 * reset = true and showLoadingError = true.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState

internal suspend fun refreshWithLoading(
  loading: MutableState<Boolean>,
  container: AppContainer,
  appState: AppState,
  snack: SnackbarHostState,
  serverNotices: MutableState<List<Notice>>,
  notices: MutableState<List<Notice>>,
  hasMore: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // The flag is set before the suspending call so that it reads true for as long as loadNotices
  // runs.
  loading.value = true
  loadNotices(
    container,
    appState,
    snack,
    serverNotices,
    notices,
    hasMore,
    error,
    reset = true,
    showLoadingError = true,
  )
  loading.value = false
}
