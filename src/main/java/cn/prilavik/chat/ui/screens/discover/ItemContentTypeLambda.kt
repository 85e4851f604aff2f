/*
 * Turns a list index into the content type of the element at that index in items.
 */
package cn.prilavik.chat.ui.screens.discover

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
