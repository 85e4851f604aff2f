/*
 * Stores the sixteen arguments of redPacketDialogContent as fields so the same call can be made
 * again later away from its building scope. Each invoke forwards them with the Composer and change
 * mask, and computes nothing itself.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.RedPacketKind

// Re-invokes the red packet dialog content with the captured arguments.
class RedPacketDialogContentLambda(
  private val kind: RedPacketKind,
  private val greeting: String,
  private val name: String,
  private val code: String,
  private val exclusive: Boolean,
  private val note: String,
  private val members: List<String>,
  private val amounts: Map<String, Long>,
  private val total: Long,
  private val onAmountChange: (String) -> Unit,
  private val onGreetingChange: (String) -> Unit,
  private val onNameChange: (String) -> Unit,
  private val onCodeChange: (String) -> Unit,
  private val onNoteChange: (String) -> Unit,
  private val index: Int,
  private val limit: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Order must match redPacketDialogContent exactly. greeting, name, code and note are all String,
   * and the five change callbacks share one type, so swapping any of them compiles but wires the
   * wrong field.
   */
  override operator fun invoke(composer: Composer, changed: Int): Unit = redPacketDialogContent(
      kind,
      greeting,
      name,
      code,
      exclusive,
      note,
      members,
      amounts,
      total,
      onAmountChange,
      onGreetingChange,
      onNameChange,
      onCodeChange,
      onNoteChange,
      index,
      limit,
      composer,
      changed,
  )
}
