/*
 * Key lookup that ignores its argument and returns null for every item.
 */
package cn.prilavik.chat.ui.screens.me

object NullItemKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
