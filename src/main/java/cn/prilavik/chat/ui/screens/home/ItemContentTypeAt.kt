/*
 * Turns a per-item content-type function into an index-based one over items.
 */
package cn.prilavik.chat.ui.screens.home

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
