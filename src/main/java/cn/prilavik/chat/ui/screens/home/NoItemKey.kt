/*
 * A key function that returns null for every item it receives.
 */
package cn.prilavik.chat.ui.screens.home

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
