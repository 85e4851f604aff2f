/*
 * Binds a moment and the shared delete-target state so a comment list can pass only the tapped
 * comment; deleteComment does the actual work.
 */
package cn.prilavik.chat.ui.screens.discover

import androidx.compose.runtime.MutableState

import cn.prilavik.chat.data.model.Moment
import cn.prilavik.chat.data.model.MomentComment

internal class DeleteCommentAction(
  private val moment: Moment,
  private val deleteCommentTarget: MutableState<Pair<Moment, MomentComment>?>,
) : (MomentComment) -> Unit {
  override fun invoke(comment: MomentComment) {
    deleteComment(deleteCommentTarget, moment, comment)
  }
}
