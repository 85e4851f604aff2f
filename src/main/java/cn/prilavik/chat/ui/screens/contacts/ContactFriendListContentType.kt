/*
 * Adapts a per-row content-type function into the index-based form a lazy list asks for, looking
 * each row up in the held list.
 */
package cn.prilavik.chat.ui.screens.contacts

internal class ContactFriendListContentType(
    private val contentType: (ContactRow) -> Any?,
    private val items: List<ContactRow>,
) : (Int) -> Any? {
    /**
     * The lookup goes straight through items[index], so an index outside the list throws
     * IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
