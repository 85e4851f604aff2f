/*
 * Adapts a per-row key function into the index-based key function a lazy list expects.
 */
package cn.prilavik.chat.ui.screens.contacts

internal class ContactFriendListItemKey(
    private val key: (ContactRow) -> Any,
    private val items: List<ContactRow>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and the result is whatever key returns for that row.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
