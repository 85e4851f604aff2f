/*
 * Starts a reply by setting both shared states: the moment being commented on and the comment
 * being answered, unlike StartCommentAction, which clears the latter.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment

internal class ReplyCommentAction(
  private val moment: Moment,
  private val commentMoment: MutableState<Moment?>,
  private val replyComment: MutableState<MomentComment?>,
) : (MomentComment) -> Unit {
  override fun invoke(comment: MomentComment) {
    commentMoment.value = moment
    replyComment.value = comment
  }
}
