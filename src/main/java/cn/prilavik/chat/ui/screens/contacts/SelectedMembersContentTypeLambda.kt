/*
 * Turns a content-type function that takes an item into one that takes an index, by reading
 * items[i].
 */
package cn.prilavik.chat.ui.screens.contacts

class SelectedMembersContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
