/*
 * Maps a list index to its participant's key through the supplied key function.
 */
package cn.prilavik.chat.ui.screens.meeting

import cn.prilavik.chat.live.MeetingParticipant

class MeetingItemKeyAt(
    private val key: (MeetingParticipant) -> Any,
    private val items: List<MeetingParticipant>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
