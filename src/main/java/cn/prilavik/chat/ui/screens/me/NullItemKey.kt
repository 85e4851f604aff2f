/*
 * Key function that returns null for every item, so no item gets an explicit key.
 */
package cn.prilavik.chat.ui.screens.me

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
