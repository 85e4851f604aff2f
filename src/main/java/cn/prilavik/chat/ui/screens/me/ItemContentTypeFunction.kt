/*
 * Turns a per-item content-type lambda into an index-based one by looking up items[index] first.
 */
package cn.prilavik.chat.ui.screens.me

class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
