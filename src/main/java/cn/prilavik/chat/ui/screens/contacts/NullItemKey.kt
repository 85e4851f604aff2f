/*
 * Ignores its argument and always returns null, for any input.
 */
package cn.prilavik.chat.ui.screens.contacts

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
