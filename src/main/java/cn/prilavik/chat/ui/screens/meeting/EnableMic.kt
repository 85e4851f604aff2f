/*
 * Turns the meeting room's microphone on and suspends until setMic returns.
 */
package cn.prilavik.chat.ui.screens.meeting

import cn.prilavik.chat.live.MeetingRoom

internal suspend fun enableMic(
    room: MeetingRoom
) {
    room.setMic(true)
}
