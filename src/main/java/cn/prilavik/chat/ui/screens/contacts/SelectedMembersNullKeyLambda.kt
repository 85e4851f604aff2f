/*
 * Key function that returns null for every item, whatever it is.
 */
package cn.prilavik.chat.ui.screens.contacts

object SelectedMembersNullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? {
        return null
    }
}
