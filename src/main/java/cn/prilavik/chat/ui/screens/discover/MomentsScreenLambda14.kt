/*
 * Carries one moment, its id, nine callbacks and its position (index of total), then renders that
 * moment through momentsScreenBody when Compose invokes it as a slot.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.Moment

internal class MomentsScreenLambda14(
    private val moment: Moment,
    private val id: Long,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: (Any?) -> Unit,
    private val onAction4: (Any?) -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: (Any?) -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: (Any?) -> Unit,
    private val onAction9: (Any?) -> Unit,
    private val index: Int,
    private val total: Int,
) : Function2<Composer?, Int, Unit> {

  /**
   * Compose supplies the Composer and an Int of change flags, and both are passed on unchanged
   * after the captured values.
   */
  override fun invoke(p0: Composer?, p1: Int) {
    momentsScreenBody( moment, id, onAction1, onAction2, onAction3,
                onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, index, total,
                p0 as Composer, p1 as Int)
  }
}
