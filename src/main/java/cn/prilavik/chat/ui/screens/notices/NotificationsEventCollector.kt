/*
 * Reacts to app events: each NoticeEvent triggers loadNotices with reset = true and
 * showLoadingError = false, and every other event is ignored. The MutableState holders from the
 * constructor are passed straight through, so loadNotices works on the same state the creator
 * holds.
 */
package cn.prilavik.chat.ui.screens.notices

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Notice
import cn.prilavik.chat.data.state.AppEvent
import cn.prilavik.chat.data.state.AppState
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationsEventCollector(
  private val container: AppContainer,
  private val appState: AppState,
  private val snack: SnackbarHostState,
  private val serverNotices: MutableState<List<Notice>>,
  private val notices: MutableState<List<Notice>>,
  private val hasMore: MutableState<Boolean>,
  private val error: MutableState<String?>,
) : FlowCollector<AppEvent> {

  override suspend fun emit(value: AppEvent) {
    // emit suspends until the reload returns, so events are handled one at a time.
    when (value) {
      is AppEvent.NoticeEvent -> loadNotices(
        container,
        appState,
        snack,
        serverNotices,
        notices,
        hasMore,
        error,
        reset = true,
        showLoadingError = false,
      )
      else -> {}
    }
  }
}
