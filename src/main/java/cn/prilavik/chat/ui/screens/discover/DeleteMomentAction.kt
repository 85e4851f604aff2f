/*
 * Records the bound moment in shared state as the one pending deletion; only that state changes
 * here.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.Moment

internal class DeleteMomentAction(
  private val moment: Moment,
  private val deleteMoment: MutableState<Moment?>,
) : () -> Unit {
  override fun invoke() {
    deleteMoment.value = moment
  }
}
