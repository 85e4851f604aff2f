/*
 * Maps a list index to a key by applying key to the item at that index.
 */
package cn.prilavik.chat.ui.screens.contacts

internal class ContactGroupsTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
  ) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
      return key(items[index])
    }
  }
