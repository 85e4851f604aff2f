/*
 * Stores the sixteen arguments of moneyDialogContent as fields so the call can be repeated later
 * from outside the building scope. Each invoke passes those values, plus the Composer and change
 * mask, straight through.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.Composer

// Re-invokes the money dialog content with the captured arguments.
class MoneyDialogContentLambda(
  private val text: String,
  private val enabled: Boolean,
  private val balance: Long,
  private val label: String,
  private val items: List<MoneyNumberItem>,
  private val extras: Map<String, String>,
  private val fee: Long,
  private val position: Int,
  private val visible: Boolean,
  private val onDismiss: () -> Unit,
  private val onSelect: (String) -> Unit,
  private val onConfirm: (String, String) -> Unit,
  private val onChange: (String, ByteArray, String) -> Unit,
  private val rows: Int,
  private val columns: Int,
  private val maxLength: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Order must match moneyDialogContent exactly. text and label share String, balance and fee
   * share Long, and position, rows, columns and maxLength are all Int, so a misordered argument
   * still compiles.
   */
  override operator fun invoke(composer: Composer, changed: Int): Unit = moneyDialogContent(
      text,
      enabled,
      balance,
      label,
      items,
      extras,
      fee,
      position,
      visible,
      onDismiss,
      onSelect,
      onConfirm,
      onChange,
      rows,
      columns,
      maxLength,
      composer,
      changed,
  )
}
