/*
 * Maps a list index to the content type of its item.
 */
package cn.prilavik.chat.ui.screens.contacts

internal class PairItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
