/*
 * Opens the media viewer over the whole media list, starting at this message's position found by
 * matching its local key among the keyed entries.
 */
package cn.prilavik.chat.ui.screens.chat

import cn.prilavik.chat.data.model.MediaItem
import cn.prilavik.chat.data.model.Message
import cn.prilavik.chat.ui.nav.Navigator
import cn.prilavik.chat.ui.nav.Route

import kotlin.Pair

internal class OpenMediaViewer(
    private val mediaEntries: List<Pair<String, MediaItem>>,
    private val nav: Navigator,
    private val mediaItems: List<MediaItem>,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        // The index found in mediaEntries is then used as a start index into mediaItems, so the
        // two lists must have the same order and length.
        val start = mediaEntries.indexOfFirst { it.first == message.localKey }
        // If no entry has the key, indexOfFirst returns -1 and nothing opens.
        if (start >= 0) nav.push(Route.MediaViewer(mediaItems, start))
    }
}
