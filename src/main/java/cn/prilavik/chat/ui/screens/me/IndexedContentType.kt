/*
 * Turns a lazy-list index into the content type of the item at that index; the index must be a
 * Number within the list's bounds.
 */
package cn.prilavik.chat.ui.screens.me

class IndexedContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
