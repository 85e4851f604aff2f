/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package cn.prilavik.chat.ui.screens.contacts

private class ContactGroupsTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
  ) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
      return contentType(items[index])
    }
  }
