/*
 * Turns a lazy-list index into the key of the item at that index by passing the item to the key
 * function.
 */
package cn.prilavik.chat.ui.screens.me

class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
