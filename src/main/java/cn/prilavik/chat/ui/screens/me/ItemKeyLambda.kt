package cn.prilavik.chat.ui.screens.me

/** Maps an item index to the key computed from the item at that index. */
class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items makes List.get throw IndexOutOfBoundsException. key only ever
     * receives non-null items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
