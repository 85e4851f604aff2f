/*
 * Key function that returns null for any item passed in.
 */
package cn.prilavik.chat.ui.screens.contacts

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
