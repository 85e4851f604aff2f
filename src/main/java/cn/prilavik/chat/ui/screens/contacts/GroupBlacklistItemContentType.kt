/*
 * Turns a per-item content-type function into an index-based one by looking up items[index].
 */
package cn.prilavik.chat.ui.screens.contacts

class GroupBlacklistItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
