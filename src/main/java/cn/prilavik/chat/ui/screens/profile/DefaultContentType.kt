/*
 * Maps every item to a null content type, whatever the item is.
 */
package cn.prilavik.chat.ui.screens.profile

private object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
