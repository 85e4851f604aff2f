/*
 * Key function that ignores its argument and always yields null.
 */
package cn.prilavik.chat.ui.screens.contacts

object GroupBlacklistNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }

}
