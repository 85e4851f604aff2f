/*
 * Content-type function that gives null for every item, whatever it is.
 */
package cn.prilavik.chat.ui.screens.contacts

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
