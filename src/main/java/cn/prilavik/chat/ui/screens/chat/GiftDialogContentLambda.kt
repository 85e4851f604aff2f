/*
 * Stores all sixteen arguments of giftDialogContent as fields, so the same call can be made again
 * later away from the scope that built them. Nothing is computed or checked here. Each invoke
 * simply forwards the stored values plus the Composer.
 */
package cn.prilavik.chat.ui.screens.chat

import androidx.compose.runtime.Composer
import cn.prilavik.chat.data.model.GiftCatalogItem
import cn.prilavik.chat.data.model.GiftType

// Re-invokes the gift dialog content with the captured arguments.
class GiftDialogContentLambda(
  private val giftType: GiftType,
  private val gifts: List<GiftCatalogItem>,
  private val selected: Boolean,
  private val title: String,
  private val item: GiftCatalogItem,
  private val sending: Boolean,
  private val message: String,
  private val recipients: List<String>,
  private val counts: Map<String, Int>,
  private val amount: Long,
  private val onSelect: (GiftType) -> Unit,
  private val onConfirm: (String) -> Unit,
  private val onDismiss: () -> Unit,
  private val onError: (String) -> Unit,
  private val index: Int,
  private val count: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Arguments must follow giftDialogContent's parameter order exactly. title and message are both
   * String, and index and count are both Int, so a swap would still compile but pass wrong values.
   * The composer and the changed mask go last, unchanged.
   */
  override operator fun invoke(composer: Composer, changed: Int): Unit = giftDialogContent(
      giftType,
      gifts,
      selected,
      title,
      item,
      sending,
      message,
      recipients,
      counts,
      amount,
      onSelect,
      onConfirm,
      onDismiss,
      onError,
      index,
      count,
      composer,
      changed,
  )
}
