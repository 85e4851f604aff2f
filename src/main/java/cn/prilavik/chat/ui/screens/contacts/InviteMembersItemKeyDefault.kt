/*
 * Key function that returns null for every item it receives.
 */
package cn.prilavik.chat.ui.screens.contacts

private object InviteMembersItemKeyDefault : (Any) -> Nothing? {
    override fun invoke(type: Any): Nothing? = null
}
