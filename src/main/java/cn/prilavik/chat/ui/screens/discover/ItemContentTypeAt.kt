/*
 * Adapts a per-item content-type function into a lookup by list position.
 */
package cn.prilavik.chat.ui.screens.discover

private class ItemContentTypeAt(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
