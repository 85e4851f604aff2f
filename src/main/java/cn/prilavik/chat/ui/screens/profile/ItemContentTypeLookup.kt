/*
 * Adapts an item-based content-type function to an index-based one by passing items[index].
 */
package cn.prilavik.chat.ui.screens.profile

private class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
