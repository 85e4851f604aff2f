/*
 * Starts a top-level comment on the bound moment; clearing replyComment keeps an earlier reply
 * target from carrying over.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment

internal class StartCommentAction(
  private val moment: Moment,
  private val commentMoment: MutableState<Moment?>,
  private val replyComment: MutableState<MomentComment?>,
) : () -> Unit {
  override fun invoke() {
    commentMoment.value = moment
    replyComment.value = null
  }
}
