/*
 * Holds a key function for list items that returns null for every item.
 */
package cn.prilavik.chat.ui.screens.contacts

private object NewFriendsItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
