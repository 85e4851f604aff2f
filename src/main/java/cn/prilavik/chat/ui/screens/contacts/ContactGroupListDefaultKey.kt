/*
 * Supplies a group-list key function that always returns null.
 */
package cn.prilavik.chat.ui.screens.contacts

object ContactGroupListDefaultKey : (Any?) -> Nothing? {
    /**
     * Nothing? permits only null, so every item maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
