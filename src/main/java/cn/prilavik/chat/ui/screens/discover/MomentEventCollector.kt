/*
 * Listens to app-wide events and reloads the moments feed whenever a moment event arrives whose
 * kind is not a like.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.AppContainer
import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.state.AppEvent

import kotlinx.coroutines.flow.FlowCollector

internal class MomentEventCollector(
  private val container: AppContainer,
  private val snack: SnackbarHostState,
  private val moments: MutableState<List<Moment>>,
  private val hasMore: MutableState<Boolean>,
  private val error: MutableState<String?>,
) : FlowCollector<AppEvent> {

  override suspend fun emit(value: AppEvent) {
    val it = value
    // Events other than MomentEvent are ignored, and so is kind "like". Every other kind calls
    // loadMoments with reset = true and first = false.
    if (it is AppEvent.MomentEvent && it.kind != "like") loadMoments(container, snack, moments,
            hasMore, error, reset = true, first = false)
  }
}
