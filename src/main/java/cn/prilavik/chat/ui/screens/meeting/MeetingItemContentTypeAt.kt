/*
 * Adapts a per-participant content-type function into a lookup by list position.
 */
package cn.prilavik.chat.ui.screens.meeting

import cn.prilavik.chat.live.MeetingParticipant

class MeetingItemContentTypeAt(
    private val contentType: (MeetingParticipant) -> Any?,
    private val items: List<MeetingParticipant>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
