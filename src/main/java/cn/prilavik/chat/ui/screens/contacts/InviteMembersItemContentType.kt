/*
 * Maps a list index to its item's content type via the supplied function.
 */
package cn.prilavik.chat.ui.screens.contacts

private class InviteMembersItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
