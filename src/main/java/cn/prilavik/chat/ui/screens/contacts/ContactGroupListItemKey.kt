/*
 * Adapts a per-group key function into an index-based key function over a list of conversations.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.Conversation

class ContactGroupListItemKey(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
