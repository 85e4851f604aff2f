/*
 * Turns an item-based key function into an index-based one over the given list.
 */
package cn.prilavik.chat.ui.screens.profile

private class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
