/*
 * Adds a secondary key to another conversation comparator.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.Conversation

class ThenByUpdatedAtDescending<T>(private val thenByDescending: Comparator<Conversation>) : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int {
        val primary = thenByDescending.compare(a, b)
        // Only on a tie does updatedAt decide, newest first, because b and a are swapped.
        return if (primary != 0) primary else compareValues(b.updatedAt, a.updatedAt)
    }
}
