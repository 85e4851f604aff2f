/*
 * Wraps onRefreshClick as a no-argument function object that holds the scope and state holders it
 * needs, so it can be passed wherever a () -> Any is expected. Each invoke forwards every captured
 * value unchanged and returns onRefreshClick's result.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.CoroutineScope

internal class RefreshOnClick(
  private val scope: CoroutineScope,
  private val loading: MutableState<Boolean>,
  private val container: AppContainer,
  private val appState: AppState,
  private val snack: SnackbarHostState,
  private val serverNotices: MutableState<List<Notice>>,
  private val notices: MutableState<List<Notice>>,
  private val hasMore: MutableState<Boolean>,
  private val error: MutableState<String?>,
) : Function0<Any> {

  override fun invoke(): Any {
    return onRefreshClick(
      scope,
      loading,
      container,
      appState,
      snack,
      serverNotices,
      notices,
      hasMore,
      error,
    )
  }
}
