/*
 * Maps a list index to the content type of the friend at that index, through the supplied
 * function.
 */
package cn.prilavik.chat.ui.screens.contacts

import cn.prilavik.chat.data.model.Friend

class ItemContentTypeProvider(
    private val contentType: (Friend) -> Any?,
    private val items: List<Friend>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
