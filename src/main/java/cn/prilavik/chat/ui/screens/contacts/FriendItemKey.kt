/*
 * Maps a list index to the key computed for the item there.
 */
package cn.prilavik.chat.ui.screens.contacts

internal class FriendItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
