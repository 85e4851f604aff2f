/*
 * Compares conversations by their pinned value only.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.Conversation

/** 置顶的会话排在前面。 */
class PinnedFirstComparator<T> : java.util.Comparator<Conversation> {
    /**
     * Arguments b, a reverse the natural order; equal values give 0 and leave ties to a later
     * comparator.
     */
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.pinned, a.pinned)
}
