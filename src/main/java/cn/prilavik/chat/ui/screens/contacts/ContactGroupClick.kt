/*
 * Binds one group conversation to an open-group callback, so a no-argument click opens that group.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.Conversation

internal class ContactGroupClick(
    private val onOpenGroup: (Long) -> Unit,
    private val group: Conversation,
) : () -> Unit {
    /**
     * group.id is read from the stored Conversation each time the click fires.
     */
    override fun invoke() = onOpenGroup(group.id)
}
