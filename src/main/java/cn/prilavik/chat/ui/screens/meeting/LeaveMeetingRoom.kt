/*
 * Leaves the meeting by shutting the room down, without suspending.
 */
package cn.prilavik.chat.ui.screens.meeting

import cn.prilavik.chat.live.MeetingRoom

internal fun leaveMeetingRoom(
    room: MeetingRoom
) {
    room.shutdown()
}
